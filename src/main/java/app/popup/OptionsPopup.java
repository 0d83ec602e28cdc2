/*
 * Options menu two thirds of the screen wide, with a title and three option rows that all share
 * one caller-supplied click listener. The activity window is dimmed when the popup is built. The
 * dismiss listener restores the window and does not notify the caller. Releasing a touch above
 * pop_layout closes the menu.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.media.ScreenUtils;

/**
 * More Options Pop up Window
 */
public class OptionsPopup extends PopupWindow {

    private Context context;
    private Activity activity;
    private View rootView;
    TextView titleView;          //Title
    LinearLayout option1;        //Option 1
    LinearLayout option2;        //Option 2
    LinearLayout option3;        //Option 3
    String title;                //Title data

    /**
     * This listener is public and shared by all three rows. It receives the clicked view, so the
     * caller tells the options apart by that view's id.
     */
    public View.OnClickListener clickListener;

    public OptionsPopup(Activity context,
                        View.OnClickListener clickListener,
                        String titleText
                       ) {
        super(context);
        this.context = context;
        this.activity = context;
        this.clickListener = clickListener;
        // Must be set before initView runs, because initView writes it into titleView.
        this.title = titleText;
        initView();
    }

    /**
     * Initialize views and configure the popup window
     */
    private void initView() {
        // Inflate content view
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.libmediafile_popup_window_more_options, null);

        // Find views
        titleView = rootView.findViewById(R.id.tv_title);
        option1 = rootView.findViewById(R.id.option_layout1);
        option2 = rootView.findViewById(R.id.option_layout2);
        option3 = rootView.findViewById(R.id.option_layout3);


        // Set title
        titleView.setText(title);

        // Set option click listeners
        option1.setOnClickListener(clickListener);
        option2.setOnClickListener(clickListener);
        option3.setOnClickListener(clickListener);

        // PopupWindow configuration
        setContentView(rootView);
        // No animation style is set here, so the window keeps the PopupWindow default transitions.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Divides before doubling: a screen width of 1080 gives 1080/3 = 360, then 720. A width of
        // 1081 also gives 720, because the integer division drops the remainder.
        setWidth(ScreenUtils.getScreenWidth(activity)/3*2);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        //Dim background
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The window is dimmed as soon as the menu is built; only the dismiss listener below
        // resets alpha and clears FLAG_DIM_BEHIND.
        lp.alpha = 0.4f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);

        setTouchable(true); // Set be touched
        setFocusable(true);

        setBackgroundDrawable(new BitmapDrawable());

        // Touch outside to dismiss
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An ACTION_UP above the top of pop_layout dismisses the menu; returning true
                // consumes every touch on the root.
                int height = rootView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity and clears the dim flag; nothing else is called back on
                // dismissal.
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha=1f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(lp);
            }
        });
    }
}
