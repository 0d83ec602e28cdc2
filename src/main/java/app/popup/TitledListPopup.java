/*
 * Bottom sheet with a title above a RecyclerView of PopupWindowBean rows and one button
 * underneath. Row clicks go straight to the caller's PopupItemClickListener through
 * PopupWindowAdapter, and the button goes to the caller's cancel listener. Neither path dismisses
 * the popup, so the caller has to. It does not dim the activity window and sets no dismiss
 * listener; releasing a touch above pop_layout closes it.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.adapter.PopupWindowAdapter;
import com.solvavio.bean.PopupWindowBean;

import java.util.List;

/**
 * Titled option list PopupWindow
 */
public class TitledListPopup extends PopupWindow {

    private Context context;
    private View contentView;
    private TextView titleView;
    RecyclerView recyclerView;
    Button btnConfirm;

    PopupWindowAdapter adapter;
    /**
     * The list given to the constructor, handed to PopupWindowAdapter in initView.
     */
    List<PopupWindowBean> dataList;
    String title;
    /**
     * Both listeners are only forwarded, one to the adapter and one to the button; this class
     * never calls them itself.
     */
    private PopupWindowAdapter.PopupItemClickListener itemClickListener;
    private View.OnClickListener cancelClickListener;

    public TitledListPopup(Activity context,
                                  PopupWindowAdapter.PopupItemClickListener itemClickListener,
                                  View.OnClickListener cancelClickListener,
                                  String title,
                                  List<PopupWindowBean> items) {
        super(context);
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.cancelClickListener = cancelClickListener;
        this.dataList = items;
        this.title = title;
        // initView reads title, dataList and both listeners, so it has to run after they are
        // assigned.
        initView();
    }

    /**
     * Initialize views and configure the popup window
     */
    private void initView() {
        // Inflate content view
        contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.libmediafile_popup_window_options, null);

        // Find views
        titleView = contentView.findViewById(R.id.tv_options_title);
        recyclerView = contentView.findViewById(R.id.recycler_options);
        // Despite its name, this button is wired to cancelClickListener below.
        btnConfirm = contentView.findViewById(R.id.btn_confirm);

        // Set title
        titleView.setText(title);

        // Setup RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new PopupWindowAdapter(context, dataList);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        // Setup confirm button
        btnConfirm.setOnClickListener(cancelClickListener);

        // PopupWindow configuration
        setContentView(contentView);
        setAnimationStyle(R.style.PopupAnimBottom);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // setOutsideTouchable is not called; closing by tapping above the content is left to the
        // root touch listener.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Touch outside to dismiss
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An ACTION_UP above the top of pop_layout dismisses the popup; every touch
                // reaching the root is consumed.
                int height = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }
}
