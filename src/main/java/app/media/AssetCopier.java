/*
 * Copies one entry of the app's bundled assets to local storage, recursing through asset folders.
 * getInstance lazily creates one shared copier, but the object holds no state and copyAssets works
 * only from its arguments. An asset path that lists children is treated as a folder: the matching
 * target folder is created and each child is copied in turn. Anything else is streamed as one
 * file, and errors are printed and swallowed, so a copy can stop part way with earlier files left
 * in place.
 */
package app.media;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetCopier {
    private static AssetCopier instance;
    
    public AssetCopier(Context context){
    }

    public static AssetCopier getInstance(Context context) {
        if (instance == null) {
            instance = new AssetCopier(context);
        }
        return instance;
        
    }
    
    public void copyAssets(Context context,String path,String savePath){

        try {
            // AssetManager.list returns an empty array for a plain file, which is what sends a
            // file to the streaming branch below.
            String[] assets= context.getAssets().list(path);
            //如果是目录
            if(assets.length>0){
                File dir =new File(savePath);
                //目录不存在则创建
                if(!dir.exists()){
                    dir.mkdirs();
                    
                }
                for (String file:assets){
                    String childPath; 
                    if(!path.equals("")){
                        childPath=path+File.separator+file;
                        copyAssets(context,childPath,savePath+File.separator+file);
                    }else {
                        copyAssets(context,file,savePath+File.separator+file);
    
                    }
                    
                }
            }else {
                try (InputStream is =context.getAssets().open(path);
                     FileOutputStream fos = new FileOutputStream(new File(savePath))) {
                byte[]buffer=new byte[1024];
                int byteCount=0;
                while ((byteCount=is.read(buffer))!=-1){
                    fos.write(buffer,0,byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
                }
                
            }
         
    
    
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            

        }
    }
}
