/*
 * Lets the user pick a height and a weight on two scrolling rulers, each mirrored in a text field
 * that the rulers write to. Height uses a vertical RulerListView whose rows come from the inner
 * ListAdapter and run from 257 down to 62. Weight uses a ViewPager of 171 inflated tick pages for
 * 10 to 180. Moving a ruler writes its value into its field, and each field change is debounced
 * for 500 ms through a Handler that range-checks the value, shows a toast if it is out of range,
 * and otherwise scrolls the ruler back to it. Starting values are fixed defaults when adding, or
 * come from PreferenceUtil when the launching intent carries edit=true.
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
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.adapter.ViewPagerAdapter;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.view.RulerListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself in initView as the height ruler's selection listener and drag-start listener,
 * so the ruler calls back into rulerSelectPosition and rulerSelectStart.
 */
public class WritePersonHWeightFragment extends Fragment implements RulerListView.RulerSelect,RulerListView.RulerSelectStart{
    private final String TAG = "WritePersonHWeightFragment";
    public ImageView person_body_image;
    private EditText height_edit,weight_edit;
    private RulerListView height_ruler_listview;
    /**
     * Row index i holds 257 - i, so the list is sorted descending and a height h sits at index 257
     * - h.
     */
    private ArrayList<Integer> height_list;
    /**
     * Page index equals weight minus 10, so page 0 is weight 10 and page 170 is weight 180.
     */
    private ArrayList<View> weight_list;
    private ViewPager weight_pager;
    private LinearLayout weight_layout;
    /**
     * add is false only when the hosting activity's intent has edit=true; it chooses between fixed
     * defaults and saved preferences for both rulers.
     */
    private boolean editting = false, add = true;
    private Resources res;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_write_hweight, container, false);
        // Must be set before initView, because initWeightRuler and the page listener read ruler
        // colors through res.
        res = this.getResources();
        initView(view);

        return view;
    }

    private void initView(View view) {
        // Without an activity, initView returns early and every view field stays null.
        if (getActivity() == null) {
            return;
        }
        add = !getActivity().getIntent().getBooleanExtra("edit", false);

        person_body_image = (ImageView) view.findViewById(R.id.person_body_image);
        height_edit = (EditText) view.findViewById(R.id.height_edit);
        weight_edit = (EditText) view.findViewById(R.id.weight_edit);
        
        // 关闭软键盘
        height_edit.setInputType(InputType.TYPE_NULL);
        weight_edit.setInputType(InputType.TYPE_NULL);
        
        height_ruler_listview = (RulerListView) view.findViewById(R.id.height_ruler_listview);
        weight_pager = (ViewPager) view.findViewById(R.id.weight_pager);
        weight_layout = (LinearLayout) view.findViewById(R.id.weight_layout);
        height_ruler_listview.setRulerselect(this);
        height_ruler_listview.setRulerstart(this);
        
        height_list = new ArrayList<Integer>();
        // 设置身高的尺子数据
        for (int i = 0; i < 196; i++) {
            int height = 257 - i;
            height_list.add(height);
        }
        
        ListAdapter listadapter = new ListAdapter(getActivity());
        height_ruler_listview.setAdapter(listadapter);
        height_edit.addTextChangedListener(height_listener);
        weight_edit.addTextChangedListener(weight_listener);
        // The weight ruler is built at once, but the starting height is applied 1.5 s later by
        // rulerHandler.
        initWeightRuler();
        rulerHandler.sendEmptyMessageDelayed(0, 1500);
    }
    
    /**
     * Handles every message the same way, whatever its what value.
     */
    private Handler rulerHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(getActivity() == null) {
                return ;
            }
            
            String heightStr;
            if(add) {
                heightStr = "170";
            }else {
                heightStr = PreferenceUtil.getString(getActivity(), "user_height", "170");
            }
            if(TextUtils.isEmpty(heightStr)) {
                heightStr = "170";
            }
            
            // Parsing as a float accepts saved values such as "170.5", which become 170. The field
            // still receives the unparsed string, and that fires height_listener.
            int height =(int) Float.parseFloat(heightStr);
            int count = height_list.size();
            height_edit.setText(heightStr);
            for (int i = 0; i < count; i++) {
                int item = height_list.get(i);
                // Matches the row for height minus 70 rather than the height itself. For 170, the
                // row holding 100 sits at index 157 and is passed to setSelection. When height -
                // 70 falls outside 62..257, no row matches and the ruler is not moved.
                if ((height-70) == item) {
                    height_ruler_listview.setSelection(i);
                    break;
                }
            }
        };
    };
    
    public EditText getHeight_edit() {
        return height_edit;
    }

    /**
     * Handlers and listeners read this field, so a replacement is what they later read and write.
     * The text watcher added in initView stays on the original EditText.
     */
    public void setHeight_edit(EditText height_edit) {
        this.height_edit = height_edit;
    }

    public EditText getWeight_edit() {
        return weight_edit;
    }

    public void setWeight_edit(EditText weight_edit) {
        this.weight_edit = weight_edit;
    }
    
    /**
     * Sends touches on weight_layout on to the pager, so the whole strip scrolls the ruler, and
     * focuses the weight field. The pager's result is returned as whether the event was consumed.
     */
    private View.OnTouchListener weightTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            weight_edit.requestFocus();
            
            return weight_pager.dispatchTouchEvent(event);
        }
    };
    
    private void initWeightRuler(){
        if(getActivity() == null) {
            return ;
        }
        
        weight_list = new ArrayList<View>();
        String weight;
        if(add) {
            weight = "65";
        }else {
            weight = PreferenceUtil.getString(getActivity(), "user_weight", "60");
        }
        
        if(TextUtils.isEmpty(weight)) {
            weight = "65";
        }
        // Like height, a saved "72.5" becomes 72.
        int weightI = (int)Float.parseFloat(weight);
        int weightPosition = 0;
        // Builds 171 pages, one per kilogram from 10 to 180 inclusive.
        for (int i = 10; i <= 180; i++) {
            RelativeLayout item_weight = (RelativeLayout) LayoutInflater
                    .from(getActivity()).inflate(
                            R.layout.item_width, null);
            View middle_line_long = item_weight
                    .findViewById(R.id.middle_line_long);
            View middle_line_short = item_weight
                    .findViewById(R.id.middle_line_short);
            TextView weight_lab = (TextView) item_weight
                    .findViewById(R.id.weight_lab);
            weight_lab.setText(String.valueOf(i));
            // Multiples of 5 get a long tick with a visible label; all other pages show only a
            // short tick.
            if (i % 5 == 0) {
                middle_line_long.setVisibility(View.VISIBLE);
                weight_lab.setVisibility(View.VISIBLE);
                middle_line_short.setVisibility(View.GONE);
            } else {
                middle_line_long.setVisibility(View.GONE);
                weight_lab.setVisibility(View.GONE);
                middle_line_short.setVisibility(View.VISIBLE);
            }
            // A weight outside 10..180 matches no page, so weightPosition stays 0 and the ruler
            // opens at weight 10. For 65, the ruler opens at page 55.
            if(weightI == i) {
                weightPosition = i - 10;
                LogUtil.i(TAG, "weightPosition="+weightPosition);
            }
            weight_list.add(item_weight);
        }
        
        weight_pager.setOnPageChangeListener(weightpageChangeListener);
        weight_layout.setOnTouchListener(weightTouchListener);
        ViewPagerAdapter daysAdapter = new ViewPagerAdapter(weight_list);
        weight_pager.setAdapter(daysAdapter);
        // A limit of 140 keeps most of the 171 pre-built pages attached while scrolling.
        weight_pager.setOffscreenPageLimit(140);
        
        weight_pager.setCurrentItem(weightPosition, false);
        // Colors the starting page's label and long tick directly, because the page listener has
        // not run yet.
        RelativeLayout item = (RelativeLayout) weight_list.get(weightPosition);
        TextView textview = (TextView) item.findViewById(R.id.weight_lab);
        textview.setTextColor(res.getColor(R.color.ruler_checked_color));
        View middle_line_long_1 = item.findViewById(R.id.middle_line_long);
        middle_line_long_1.setBackgroundColor(res.getColor(R.color.ruler_checked_color));
    }
    
    /**
     * Index of the page the page listener last highlighted. It starts at 0 whatever the starting
     * page is.
     */
    private int lastWeightPosition= 0;
    private ViewPager.OnPageChangeListener weightpageChangeListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageSelected(int position) {
            
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            // ViewPager calls this repeatedly during a drag and after setCurrentItem, with
            // position being the first page currently shown. Each call restores the previous page,
            // highlights this one and writes its label into weight_edit, which in turn fires
            // weight_listener.
            lastWeightPositionSetBack();
            newWeightPosition(position);
            lastWeightPosition = position;
            if (weight_layout != null) {
                weight_layout.invalidate();
            }
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    
    private void lastWeightPositionSetBack() {
        RelativeLayout item_weight = (RelativeLayout) weight_list
                .get(lastWeightPosition);
        View middle_line_long = item_weight.findViewById(R.id.middle_line_long);
        final View middle_line_short = item_weight
                .findViewById(R.id.middle_line_short);
        final TextView weight_lab = (TextView) item_weight
                .findViewById(R.id.weight_lab);

        // The label always holds the integer set in initWeightRuler, so this parse cannot fail.
        int weight = Integer.parseInt(weight_lab.getText().toString());
        middle_line_long.setBackgroundColor(res.getColor(R.color.ruler_normal_color));
        // Multiples of 5 keep their long tick and label and only lose bold and color. Other pages
        // go back to a short tick with the label hidden.
        if (weight % 5 == 0) {
            final TextPaint tp = weight_lab.getPaint();
            tp.setFakeBoldText(false);
            weight_lab.setTextColor(res.getColor(R.color.ruler_normal_color));
        } else {
            middle_line_long.setVisibility(View.GONE);
            middle_line_short.setVisibility(View.VISIBLE);
            weight_lab.setVisibility(View.GONE);
        }
    }
    
    /**
     * Forces a long tick and a visible bold label even on a non-multiple of 5, so the chosen value
     * is always readable. It then copies that value into weight_edit.
     */
    private void newWeightPosition(int position) {
        RelativeLayout item_weight2 = (RelativeLayout) weight_list
                .get(position);
        View middle_line_long = item_weight2
                .findViewById(R.id.middle_line_long);
        final View middle_line_short = item_weight2
                .findViewById(R.id.middle_line_short);
        final TextView weight_lab = (TextView) item_weight2
                .findViewById(R.id.weight_lab);
        middle_line_long.setVisibility(View.VISIBLE);
        middle_line_short.setVisibility(View.GONE);
        weight_lab.setVisibility(View.VISIBLE);
        final TextPaint tp = weight_lab.getPaint();
        tp.setFakeBoldText(true);
        weight_lab.setTextColor(res.getColor(R.color.ruler_checked_color));
        middle_line_long.setBackgroundColor(res.getColor(R.color.ruler_checked_color));
        weight_edit.setText(weight_lab.getText().toString());
    }
    
    private TextWatcher height_listener = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Writes "0" back when the changed text equals the empty string or is null.
            if("".equals(s) || s == null) {
                height_edit.setText("0");
            }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Dropping the pending message before posting a new one means that, of several changes
            // within 500 ms, only the last is applied.
            heightHandler.removeMessages(1);
            heightHandler.sendEmptyMessageDelayed(1, 500);
        }
    };
    
    private TextWatcher weight_listener = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Writes "0" back when the changed text equals the empty string or is null.
            if("".equals(s) || s == null) {
                weight_edit.setText("0");
            }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Same 500 ms debounce as height, using weightHandler.
            weightHandler.removeMessages(1);
            weightHandler.sendEmptyMessageDelayed(1, 500);
        }
    };
    
    /**
     * Message 1 moves the pager to the weight typed in weight_edit. Any other what is ignored.
     */
    private Handler weightHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                String weight = weight_edit.getText().toString();
                // Only plain digit strings get through, so "72.5" or "-3" leave the pager where it
                // is.
                if (isNumeric(weight)) {
                    if (!TextUtils.isEmpty(weight)) {
                        int weightI = Integer.parseInt(weight);
                        if(weightI > 180){
                            if(getActivity() != null) {
                                ToastUtil.showToast(getActivity(), R.string.enter_number_is_too_large, Toast.LENGTH_SHORT);
                            }
                        }else if (weightI < 10) {
                            if(getActivity() != null) {
                                ToastUtil.showToast(getActivity(), R.string.enter_number_is_too_small, Toast.LENGTH_SHORT);
                            }
                        }else {
                            // pages cover weights 10..180
                            for (int i = 0; i <= 170; i++) {
                                int item = i + 10;
                                if (weightI == item) {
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
    /**
     * Index of the height row last reported by the ruler, or the row chosen by message 1.
     */
    private int currentHeightPosition = 0;
    // 处理身高
    private Handler heightHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // Message 0 turns the ruler's reported row into text. That fires height_listener,
                // which posts message 1 for 500 ms later.
                height_edit.setText(String.valueOf(height_list.get(currentHeightPosition)));

                break;
            case 1:
                String str = height_edit.getText().toString();
                try {
                    // Text that is not all digits, such as "170.5", is silently ignored here.
                    if (isNumeric(str)) {
                        if (!TextUtils.isEmpty(str)) {
                            int height = Integer.parseInt(str);
                            // Accepted heights are 65..255, which is narrower than the 62..257 the
                            // ruler shows.
                            if (height > 255) {
                                if(getActivity() != null) {
                                    ToastUtil.showToast(getActivity(), R.string.enter_number_is_too_large, Toast.LENGTH_SHORT);
                                }
                            } else if(height < 65){
                                if(getActivity() != null) {
                                    ToastUtil.showToast(getActivity(), R.string.enter_number_is_too_small, Toast.LENGTH_SHORT);
                                }
                            }else {
                                int count = height_list.size();
                                for (int i = 0; i <count; i++) {
                                    int item = height_list.get(i);
                                    if (height == item) {
                                        // Backs off by half the number of visible rows so the
                                        // matching row lands mid-view after setSelection puts the
                                        // computed row at the top. For 170, index 87 with rows
                                        // 0..10 visible gives 87 - 5 = 82.
                                        currentHeightPosition = i - (height_ruler_listview.getLastVisiblePosition() - height_ruler_listview.getFirstVisiblePosition())/2;
                                        height_ruler_listview.setSelection(currentHeightPosition);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * Feeds height_list to the height ruler, one row per height, reusing rows through a
     * ViewHolder.
     */
    public class ListAdapter extends BaseAdapter { 
        private Context context;
        
        public ListAdapter(Context context){
            this.context = context;
        }
        
        @Override
        public int getCount() {
            return height_list.size();
        }

        @Override
        public Integer getItem(int position) { 
            // Returns 0 instead of throwing if height_list has not been built.
            int height = 0;
            if(null != height_list){
                height = height_list.get(position);
            }
            return height;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its holder in the tag, so the lookups run once per inflated
            // view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_height, null);
                holder.left_top_line = convertView.findViewById(R.id.left_top_line);
                holder.left_bottom_line = convertView.findViewById(R.id.left_bottom_line);
                holder.middle_line_long = convertView.findViewById(R.id.middle_line_long);
                holder.middle_line_short = convertView.findViewById(R.id.middle_line_short);
                holder.height_lab = (TextView) convertView.findViewById(R.id.height_lab);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int height = getItem(position);// 得到数据
            holder.height_lab.setText(String.valueOf(height));
            // As on the weight ruler, multiples of 5 get a long tick with a label, and other rows
            // get a short tick only.
            if (height % 5 == 0) {
                holder.middle_line_long.setVisibility(View.VISIBLE);
                holder.middle_line_short.setVisibility(View.GONE);
                holder.height_lab.setVisibility(View.VISIBLE);
            } else {
                holder.middle_line_long.setVisibility(View.GONE);
                holder.middle_line_short.setVisibility(View.VISIBLE);
                holder.height_lab.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            View left_top_line;
            View left_bottom_line;
            View middle_line_long;
            View middle_line_short;
            TextView height_lab;
        }
    }

    /**
     * True only for a non-empty string made entirely of ASCII digits. "170" passes, while "",
     * "1.5", " 70" and "-5" fail. Passing says nothing about whether the value fits in an int.
     */
    public boolean isNumeric(String str) {
        if (!TextUtils.isEmpty(str)) {
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(str);
            if (isNum.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each report cancels the previous pending update, so the field is only rewritten 100 ms after
     * the ruler settles on a position.
     */
    @Override
    public void rulerSelectPosition(int position) {
        LogUtil.i(TAG, "rulerSelectPosition="+position);
        currentHeightPosition = position;
        heightHandler.removeMessages(0);
        heightHandler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    public void rulerSelectStart(Boolean flag) {
        if(flag) {
            height_edit.requestFocus();
        }

    }
}
