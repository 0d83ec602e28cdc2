/*
 * Builds a full-width bottom panel with a four-column grid of main tools. When a sub-tool list is
 * given, it adds a second titled four-column grid. Each grid sends taps to its own caller
 * listener, and the close icon goes to the close listener. Everything is wired once from the
 * constructor through initViews. Building the window also dims the activity window by setting its
 * alpha to 0.4, and the dismiss listener sets alpha back to 1.0 and clears the dim flag.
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
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.R;
import com.solvavio.adapter.PopupToolsAdapter;
import com.solvavio.bean.ToolsPopupBean;

import java.util.List;

public class DualToolsPopupWindow extends PopupWindow {
    private Context context;
    private Activity activity;

    /**
     * subTools may be null, which hides the whole sub section; mainTools is handed to the adapter
     * as is.
     */
    List<ToolsPopupBean> mainTools;
    List<ToolsPopupBean> subTools;
    private View contentView;

    RecyclerView mainRecyclerView;
    RecyclerView subRecyclerView;
    ImageView closeButton;
    PopupToolsAdapter mainAdapter;
    PopupToolsAdapter subAdapter;
    TextView subTitle;


    private View.OnClickListener closeListener;
    private PopupToolsAdapter.ToolClickListener subItemClickListener;
    private PopupToolsAdapter.ToolClickListener mainItemClickListener;

    public DualToolsPopupWindow(Activity activity,
                                View.OnClickListener closeListener,
                                PopupToolsAdapter.ToolClickListener mainItemClickListener,
                                List<ToolsPopupBean> mainTools,
                                PopupToolsAdapter.ToolClickListener subItemClickListener,
                                List<ToolsPopupBean> subTools
                                ) {
        super(activity);
        this.context = activity;
        this.activity = activity;
        this.closeListener = closeListener;
        this.subItemClickListener = subItemClickListener;
        this.mainItemClickListener = mainItemClickListener;
        this.subTools = subTools;
        this.mainTools = mainTools;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_window_dual_tools, null);
        
        subRecyclerView = contentView.findViewById(R.id.sub_recyclerview);
        mainRecyclerView = contentView.findViewById(R.id.main_recyclerview);
        closeButton = contentView.findViewById(R.id.iv_close);
        subTitle = contentView.findViewById(R.id.tv_title_sub);

        // Four columns per row, so eight main tools fill two rows.
        mainRecyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        mainAdapter = new PopupToolsAdapter(context, mainTools);
        mainAdapter.setListener(mainItemClickListener);
        mainRecyclerView.setAdapter(mainAdapter);

        closeButton.setOnClickListener(closeListener);

        // Only null hides the section; an empty list still shows the title and an empty grid.
        if (subTools == null) {
            subTitle.setVisibility(View.GONE);
            subRecyclerView.setVisibility(View.GONE);
        } else {
            subTitle.setVisibility(View.VISIBLE);
            subRecyclerView.setVisibility(View.VISIBLE);
            subRecyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            subAdapter = new PopupToolsAdapter(context, subTools);
            subAdapter.setListener(subItemClickListener);
            subRecyclerView.setAdapter(subAdapter);
        }

        // 配置PopupWindow
        setContentView(contentView);
        // Enter and exit motion comes from a style resource rather than from view animations.
        setAnimationStyle(R.style.PopupAnimDualTools);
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
        // The background drawable together with focus lets the back key close the popup.
        setBackgroundDrawable(new BitmapDrawable());

        // 添加触摸事件处理
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getTop of tools_view is its offset inside the content, and event.getY is
                // relative to the content. So a smaller y means the finger lifted over the strip
                // above the tools. Example: with a top of 300, lifting at y 120 dismisses and
                // lifting at 450 does not. Returning true consumes each touch that reaches the
                // content view itself.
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
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1.0f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(params);
            }
        });
    }
}
