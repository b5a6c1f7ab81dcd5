/*
 * Lets the user set waist, hipline and target weight by sliding a horizontal ruler, a ViewPager of
 * 201 tick pages labelled 0 to 200. Focusing one of the three fields makes it the active field in
 * to_edit, swaps the body picture and moves the ruler to that field's value. Selecting a ruler
 * page highlights its tick and writes its number into the active field. Editing a field queues a
 * delayed handler message that keeps the value in range and moves the ruler to match. Starting
 * values come from preferences, or from fixed defaults when the launching intent is not in edit
 * mode.
 */
package com.zalvavex.powerplate.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.adapter.ViewPagerAdapter;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.unit.BitmapUtil;
import com.zalvavex.powerplate.unit.ToastUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WritePersonTagFragment extends Fragment{
    private final String TAG = "WritePersonTagFragment";
    private ImageView people_image;
    private EditText target_edit, waist_edit, hipline_edit;

    private Resources res;
    //体重标尺部分
    private ArrayList<View> weight_list;
    private ViewPager weight_pager;
    private LinearLayout weight_layout;
 
    /**
     * Starts true and is overwritten in initWeightRuler: true unless the intent extra "edit" is
     * true, and when true the stored measurements are ignored.
     */
    private boolean add = true;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. It handles the delayed messages queued by the text watchers.
     */
    private Handler weightHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message 0 comes from the waist and hipline fields and allows 30 to 150. Message 1
            // comes from the target field and allows 10 to 180.
            switch (msg.what)
            {
                case 0:
                    if (to_edit != null) {
                        String weight = to_edit.getText().toString();
                        // isNumeric accepts the empty string because its pattern is [0-9]*, so the
                        // isEmpty check keeps Integer.parseInt from receiving "".
                        if(isNumeric(weight)&&!TextUtils.isEmpty(weight))
                        {
                            int weightIY = Integer.parseInt(weight);
    
                            // Out-of-range input shows a toast and moves the ruler to the nearest
                            // limit. The move can then write that limit back into the active field
                            // through onPageSelected. For example, typing 200 in the target field
                            // selects page 180.
                            if (weightIY >150 ) {
                                if (getActivity() != null) {
                                    ToastUtil.showToast(getActivity(), R.string.enter_number_is_too_large, Toast.LENGTH_SHORT);
                                }
                                weight_pager.setCurrentItem(150, false);
                            } 
                            else if (weightIY<30) {
                                if (getActivity() != null) {
                                    ToastUtil.showToast(getActivity(), R.string.enter_number_is_too_small, Toast.LENGTH_SHORT);
                                }
                                weight_pager.setCurrentItem(30,false);
                            }
                            else
                            {
                                // The loop selects page weightIY when it is below 150. Otherwise
                                // no page is selected here.
                                for(int i=0;i<150;i++)
                                {
                                    if(weightIY==i)
                                    {
                                        weight_pager.setCurrentItem(i, false);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case 1:
                        if (to_edit != null) {
                            String weight = to_edit.getText().toString();
                            if(isNumeric(weight)&&!TextUtils.isEmpty(weight))
                            {
                                int weightI = Integer.parseInt(weight);
                                // Same clamping as case 0, with the target limits. For example, 5
                                // shows the too-small toast and jumps to page 10.
                                if (weightI >180 ) {
                                    if (getActivity() != null) {
                                        ToastUtil.showToast(getActivity(), R.string.enter_number_is_too_large, Toast.LENGTH_SHORT);
                                    }
                                    weight_pager.setCurrentItem(180, false);
                                }
                                else if (weightI<10) {
                                    if (getActivity() != null) {
                                        ToastUtil.showToast(getActivity(), R.string.enter_number_is_too_small, Toast.LENGTH_SHORT);
                                    }
                                    weight_pager.setCurrentItem(10,false);
                                }
                                else
                                {
                                    for(int i=0;i<180;i++)
                                    {
                                        if(weightI==i)
                                        {
                                            weight_pager.setCurrentItem(i, false);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_write_target, container,false);
        // res and normalLineColor are set before initView, because later tick restores and
        // highlights read them.
        res = getResources();
        normalLineColor = res.getColor(R.color.ruler_normal_color);
        initView(view);
        return view;
    }

    /**
     * 初始化视图
     */
    private void initView(View view) {
        // Returns before any view lookup when the fragment is detached. The fields then stay null.
        if (getActivity() == null) {
            return;
        }
        people_image = (ImageView) view.findViewById(R.id.people_image);
        waist_edit = (EditText) view.findViewById(R.id.waist_edit);
        hipline_edit = (EditText) view.findViewById(R.id.hipline_edit);
        target_edit = (EditText) view.findViewById(R.id.target_edit);
        
        // TYPE_NULL gives the fields no editable text type, so values are meant to come from the
        // ruler rather than a soft keyboard.
        waist_edit.setInputType(InputType.TYPE_NULL);
        hipline_edit.setInputType(InputType.TYPE_NULL);
        target_edit.setInputType(InputType.TYPE_NULL);
         
        weight_pager = (ViewPager) view.findViewById(R.id.weight_pager);
        weight_layout = (LinearLayout) view.findViewById(R.id.weight_layout);
        waist_edit.setOnFocusChangeListener(focusListener);
        hipline_edit.setOnFocusChangeListener(focusListener);
        target_edit.setOnFocusChangeListener(focusListener);
        // Runs after the focus listeners are attached but before the text watchers. The initial
        // setText calls inside it therefore queue no handler messages.
        initWeightRuler();
        waist_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s) || s == null) {
                    to_edit.setText("0");
                }
            }
           
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing pending messages of the same kind before posting a new one means only
                // the last change within 500 ms is acted on.
                weightHandler.removeMessages(0);
                weightHandler.sendEmptyMessageDelayed(0, 500);
            }
        });
        hipline_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s) || s == null) {
                    to_edit.setText("0");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                weightHandler.removeMessages(0);
                weightHandler.sendEmptyMessageDelayed(0, 500);
            }
        });
        target_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s) || s == null) {
                    to_edit.setText("0");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The target field uses message 1 so it gets its own limits and its own debounce,
                // separate from waist and hipline.
                weightHandler.removeMessages(1);
                weightHandler.sendEmptyMessageDelayed(1, 500);
            }
        });
    }


    public EditText getWaist_edit() {
        return waist_edit;
    }

    /**
     * The setters only replace the field. The watchers and focus listener stay on the views wired
     * in initView.
     */
    public void setWaist_edit(EditText waist_edit) {
        this.waist_edit = waist_edit;
    }

    public EditText getHipline_edit() {
        return hipline_edit;
    }

    public void setHipline_edit(EditText hipline_edit) {
        this.hipline_edit = hipline_edit;
    }

    public EditText getTarget_edit() {
        return target_edit;
    }

    public void setTarget_edit(EditText target_edit) {
        this.target_edit = target_edit;
    }

    /**
     * Returns true only when every character is an ASCII digit, or when the string is empty. Signs
     * and decimal points make it false, so "7.5" is rejected.
     */
    public boolean isNumeric(String str)
    {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }
    

    /**
     * One listener serves all three fields and tells them apart by view id. hasFocus is not read,
     * so the branch runs on every focus change of that field.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Each branch sets to_edit first, because newWeightPosition writes into whichever
            // field to_edit points at when the ruler moves.
            switch (v.getId()) {
                case R.id.waist_edit:
                    to_edit = waist_edit;
                    if (getActivity() != null) {
                        people_image.setImageBitmap(BitmapUtil.readBitMap(getActivity(),R.mipmap.waist_image));
                    }
                    changeLineColor(getResources().getColor(R.color.ruler_normal_color));
                    // The field's text is parsed as an int, and the loop then moves the ruler only
                    // for values 0 to 119. For example, 83 selects page 83, while 130 leaves the
                    // ruler where it was.
                    int weightW = Integer.parseInt(to_edit.getText().toString());
                    for(int i=0;i<120;i++)
                    {
                        if(weightW==i)
                        {
                            weight_pager.setCurrentItem(i, false);
                            break;
                        }
                    }
                    break;
                case R.id.hipline_edit:
                    to_edit = hipline_edit;
                    if (getActivity() != null) {
                        people_image.setImageBitmap(BitmapUtil.readBitMap(getActivity(),R.mipmap.hipline_image));
                    }
                    changeLineColor(getResources().getColor(R.color.ruler_normal_color));
                    int weightH = Integer.parseInt(to_edit.getText().toString());
                    for(int i=0;i<120;i++)
                    {
                        if(weightH==i)
                        {
                            weight_pager.setCurrentItem(i, false);
                            break;
                        }
                    }
                    break;
                case R.id.target_edit:
                    to_edit = target_edit;
                    if (getActivity() != null) {
                        people_image.setImageBitmap(BitmapUtil.readBitMap(getActivity(),R.mipmap.wh_normal_image));
                    }
                    changeLineColor(getResources().getColor(R.color.ruler_normal_color));
                    int weightI = Integer.parseInt(to_edit.getText().toString());
                    // The target branch searches up to 169 instead of 119.
                    for(int i=0;i<170;i++)
                    {
                        if(weightI==i)
                        {
                            weight_pager.setCurrentItem(i, false);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Forwards every touch on weight_layout to the pager, so dragging anywhere in that layout
     * scrolls the ruler. It returns whether the pager consumed the event.
     */
    private View.OnTouchListener weightTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return weight_pager.dispatchTouchEvent(event);
        }
    };

    /**
     * The colour that unselected ticks are restored to. changeLineColor updates it so later
     * restores use the latest colour.
     */
    private int normalLineColor;
    
    private void changeLineColor(int linecolor)
    {
        normalLineColor = linecolor;
        int size = weight_list.size();
        for(int i=0;i<size;i++)
        {
            // Skips the currently highlighted tick so it keeps its checked colour.
            if(i!=lastWeightPosition)
            {
                RelativeLayout item_weight = (RelativeLayout) weight_list.get(i);
                View middle_line_long = item_weight.findViewById(R.id.middle_line_long);
                View middle_line_short = item_weight.findViewById(R.id.middle_line_short);
                TextView weight_lab = (TextView) item_weight.findViewById(R.id.weight_lab);
                middle_line_long.setBackgroundColor(linecolor);
                middle_line_short.setBackgroundColor(linecolor);
                weight_lab.setTextColor(linecolor);
            }
        }
    }
    /**
     * 初始化标尺数据
     */
    @SuppressWarnings("deprecation")
    private void initWeightRuler() {
        if (getActivity() == null) {
            return;
        }
        weight_list = new ArrayList<View>();
        
        // getBooleanExtra defaults to false, so a missing "edit" extra means add mode.
        add = !getActivity().getIntent().getBooleanExtra("edit", false);
        String waist = PreferenceUtil.getString(getActivity(), "user_waist", "");
        String hipline = PreferenceUtil.getString(getActivity(), "user_hipline", "");
        String targetWeight = PreferenceUtil.getString(getActivity(), "target_weight", "");
        // In add mode, or when nothing is stored, the defaults are 75 for waist and hipline and 50
        // for target weight.
        if(add || TextUtils.isEmpty(waist)) waist = "75";
        if(add || TextUtils.isEmpty(hipline)) hipline = "75";
        if(add || TextUtils.isEmpty(targetWeight)) targetWeight = "50";
        // The stored value is parsed as a float and truncated, so "62.7" becomes 62.
        int weightI = (int) Float.parseFloat(targetWeight);
        int weightPosition=0;
        // The loop inflates 201 tick views, labelled 0 to 200 inclusive. Every label text is set
        // even when hidden, because lastWeightPositionSetBack and newWeightPosition read the value
        // back from it.
        for (int i = 0; i <= 200; i++) {
            RelativeLayout item_weight = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_width, null);
            View middle_line_long = item_weight.findViewById(R.id.middle_line_long);
            View middle_line_short = item_weight.findViewById(R.id.middle_line_short);
            TextView weight_lab = (TextView) item_weight.findViewById(R.id.weight_lab);
            weight_lab.setText(String.valueOf(i));
            // Multiples of 5 show a long line and a visible number, for example 0, 5 and 10. All
            // other values show only a short line.
            if(i%5==0)
            {
                middle_line_long.setVisibility(View.VISIBLE);
                weight_lab.setVisibility(View.VISIBLE);
                middle_line_short.setVisibility(View.GONE);
            }
            else
            {
                middle_line_long.setVisibility(View.GONE);
                weight_lab.setVisibility(View.GONE);
                middle_line_short.setVisibility(View.VISIBLE);
            }
            // weightPosition stays 0 when the target weight is outside 0 to 200.
            if (weightI == i) {
                weightPosition = i;
            }
            weight_list.add(item_weight);
        }
        ViewPagerAdapter daysAdapter = new ViewPagerAdapter(weight_list);

        weight_pager.setAdapter(daysAdapter);
        // Keeps up to 140 pages on each side of the current one attached, so most of the ruler
        // stays inflated while scrolling.
        weight_pager.setOffscreenPageLimit(140);
        weight_pager.setCurrentItem(weightPosition,false);
        // The listener is attached after the initial setCurrentItem, so the first positioning does
        // not call onPageSelected. lastWeightPosition stays 0 until the first later page change.
        weight_pager.setOnPageChangeListener(weightpageChangeListener);
        weight_layout.setOnTouchListener(weightTouchListener);
        //腰围
        if(!TextUtils.isEmpty(waist)){
            // A stored value that truncates to 0 is replaced by 83 for waist, 94 for hipline and
            // 70 for weight.
            int waistI=(int)Float.parseFloat(waist);
            if(waistI!=0){
                waist_edit.setText(String.valueOf(waistI));
            }else {
                waist_edit.setText("83");
            }
        }
        if(!TextUtils.isEmpty(hipline)){
            int hiplineI=(int)Float.parseFloat(hipline);
            if(hiplineI!=0){
                hipline_edit.setText(String.valueOf(hiplineI));
            }else {
                hipline_edit.setText("94");
            }
        }
        //体重
        if(weightI!=0){
            target_edit.setText(String.valueOf(weightI));
        }else {
            target_edit.setText("70");
        }
    }
 
    /**
     * The ruler index last highlighted by onPageSelected. changeLineColor skips it, and
     * lastWeightPositionSetBack restores it.
     */
    private int lastWeightPosition = 0;
 
    /**
     * Undoes newWeightPosition on the previous tick. Its long line and label go back to
     * normalLineColor, and for non-multiples of 5 the short-line look returns. The parse cannot
     * fail because each label was set from an int in initWeightRuler.
     */
    private void lastWeightPositionSetBack() {
        RelativeLayout item_weight = (RelativeLayout) weight_list.get(lastWeightPosition);
        View middle_line_long = item_weight.findViewById(R.id.middle_line_long);
        View middle_line_short = item_weight.findViewById(R.id.middle_line_short);
        TextView weight_lab = (TextView) item_weight.findViewById(R.id.weight_lab);
        int weight = Integer.parseInt(weight_lab.getText().toString());
        middle_line_long.setBackgroundColor(normalLineColor);
        if(weight%5==0)
        {
            weight_lab.getPaint();
            weight_lab.setTextColor(normalLineColor);
        }
        else
        {
            middle_line_long.setVisibility(View.GONE);
            middle_line_short.setVisibility(View.VISIBLE);
            weight_lab.setVisibility(View.GONE);
        }
       
    }
    /**
     * 改变选中的位置
     *
     * @param position
     */
    private void newWeightPosition(int position) {
        // Any tick, even a minor one, shows its long line and number in the checked colour while
        // selected.
        RelativeLayout item_weight = (RelativeLayout) weight_list.get(position);
        View middle_line_long = item_weight.findViewById(R.id.middle_line_long);
        View middle_line_short = item_weight.findViewById(R.id.middle_line_short);
        TextView weight_lab = (TextView) item_weight.findViewById(R.id.weight_lab);
        middle_line_long.setVisibility(View.VISIBLE);
        middle_line_short.setVisibility(View.GONE);
        weight_lab.setVisibility(View.VISIBLE);
        weight_lab.getPaint();
        weight_lab.setTextColor(res.getColor(R.color.ruler_checked_color));
        middle_line_long.setBackgroundColor(res.getColor(R.color.ruler_checked_color));
        // Writing the label into to_edit fires that field's text watcher. The queued handler
        // message then selects the same page, so the sync settles.
        if(weight_lab.getText()!=null&&!TextUtils.isEmpty(weight_lab.getText().toString()))
        {
            if(to_edit!=null)
            {
                to_edit.setText(weight_lab.getText().toString());
            }
        }
    }
    /**
     * The field the ruler writes into. It stays null until a field has received a focus change, so
     * ruler moves before that update nothing.
     */
    private EditText to_edit;
 
    @SuppressWarnings("deprecation")
    private ViewPager.OnPageChangeListener weightpageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Order matters here: the old tick is restored before the new one is highlighted, and
            // lastWeightPosition is updated only afterwards. Restoring after the update would undo
            // the new highlight.
            lastWeightPositionSetBack();
            newWeightPosition(position);
            lastWeightPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            // Redraws the surrounding layout on every scroll step so it stays in step with the
            // moving ruler.
            if(weight_layout!=null)
            {
                weight_layout.invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Static helper that hides the soft keyboard for the window holding v. It does this only when
     * the InputMethodManager reports it is active.
     */
    public static void  HideKeyboard(View v)
    {
        InputMethodManager imm = ( InputMethodManager ) v.getContext( ).getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive( ) ){
            imm.hideSoftInputFromWindow( v.getApplicationWindowToken(),0 );
        }
    }
    
}
