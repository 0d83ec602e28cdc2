/*
 * Builds a full-width bottom panel with one four-column grid of tools and a close icon. Grid taps
 * go to the caller's tool listener and the close icon to the close listener. All wiring is done
 * once by initViews from the constructor. The activity window is dimmed to alpha 0.4 when the
 * popup is built, and its dismiss listener restores alpha 1.0 and clears the dim flag.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.R;
import com.solvavio.adapter.PopupToolsAdapter;
import com.solvavio.bean.ToolsPopupBean;

import java.util.List;

public class ToolsPopupWindow extends PopupWindow {
    private Context context;
    private Activity activity;

    List<ToolsPopupBean> tools;
    private View contentView;

    RecyclerView recyclerView;
    ImageView closeButton;
    PopupToolsAdapter adapter;

    private View.OnClickListener closeListener;
    private PopupToolsAdapter.ToolClickListener itemClickListener;

    public ToolsPopupWindow(Activity activity,
                            View.OnClickListener closeListener,
                            PopupToolsAdapter.ToolClickListener listener,
                            List<ToolsPopupBean> tools) {
        super(activity);
        this.context = activity;
        this.activity = activity;
        this.closeListener = closeListener;
        this.itemClickListener = listener;
        this.tools = tools;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_window_tools, null);
        
        recyclerView = contentView.findViewById(R.id.recyclerview);
        closeButton = contentView.findViewById(R.id.iv_close);

        // 设置网格布局，4列
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        adapter = new PopupToolsAdapter(context, tools);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        closeButton.setOnClickListener(closeListener);

        // 配置PopupWindow
        setContentView(contentView);
        // Enter and exit motion comes from a style resource.
        setAnimationStyle(R.style.PopupAnimTools);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setWidth(WindowManager.LayoutParams.FILL_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        
        // 设置背景色（半透明遮罩）
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.4f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(params);
        
        setTouchable(true);
        setFocusable(true);
        // With focus set, the background drawable lets the back key dismiss the popup.
        setBackgroundDrawable(new BitmapDrawable());

        // 添加触摸事件处理
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the lift point with the top of tools_view inside the content. Example:
                // a top of 250 and an ACTION_UP at y 80 dismiss; y 400 does nothing. Returning
                // true consumes each touch that reaches the content view.
                int height = contentView.findViewById(R.id.tools_view).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

        // 设置消失监听
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Fetches fresh attributes, then resets alpha to 1.0 and clears FLAG_DIM_BEHIND so
                // the activity is no longer dimmed.
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1.0f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(params);
            }
        });
    }
}
