/*
 * Shows a paged emoticon panel and writes the chosen faces into a bound EditText. The constructor
 * sizes the ViewPager from one measured sample face, then prebuilds one GridView page per block of
 * faces before attaching the pager adapter. Tapping a face appends its drawable name to the text,
 * and the delete cell removes the last face name or the last character. Either way the whole text
 * is passed back through ExpressionUtil with the name pattern. Clicking or focusing the EditText
 * hides the panel and shows the keyboard. showFace toggles the panel and hides the keyboard when
 * it opens it.
 */
package com.valteza.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valteza.mlearning.R;

import java.util.ArrayList;
import java.util.List;

/**展示表情工具
 */
public class FaceTools implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnFocusChangeListener {

    private Activity activity;
    /**
     * Number of faces across all pages; together with showNum it fixes the page count and how many
     * faces the last page holds.
     */
    private int total;
    /**
     * Field that receives face names; the constructor and bind set this class as its click and
     * focus listener, and every text change here goes through it.
     */
    private EditText edit;

    public ViewPager pager;
    /**
     * One prebuilt GridView per page; it is filled in the constructor before the adapter is
     * attached, because getCount reads its size.
     */
    private List<View> data;
    private ListView listview;
    /**
     * Panel that showFace, dissFace and getFaceState work on; the constructor starts it GONE.
     */
    private View faceView;
    /**
     * Faces per page, not counting the delete cell that ends every page.
     */
    private int showNum;
    /**
     * The pages are made ahead of time, so each page view is its own key object: isViewFromObject
     * compares identity, and instantiate and destroy only add or remove that view.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        /**获得页卡总数*/
        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * 添加page
         * @param container 父容器，一定是ViewPager
         * position 添加page的索引值*/
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(data.get(position));
            return data.get(position);
        }

        /**删除页卡*/
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(data.get(position));
        }

    };
    InputMethodManager imm;
    private GridView grid;

    /**得到表情总数 ，activity引用，edit绑定输入窗口*/
    public FaceTools(Activity context, int total, EditText edit) {
        imm = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
        activity = context;
        this.total = total;
        this.edit = edit;
        this.edit.setOnClickListener(this);
        this.edit.setOnFocusChangeListener(this);
        View childView = LayoutInflater.from(context).inflate(R.layout.face_getviewheight_help, null);
        ImageView img = (ImageView) childView.findViewById(R.id.face_help);
        pager = (ViewPager) context.findViewById(R.id.face_viewPager);//得到数据页
        computeGrid(img);//计算单个表情视图的高度
        listview = (ListView) context.findViewById(R.id.face_dotList);//得到点状列表
        faceView = context.findViewById(R.id.face_view);
        faceView.setVisibility(View.GONE);
        // gridWNum and gridHNum come from field initializers, which run before this body, so
        // showNum is 3 * 6 - 1 = 17 here.
        showNum = gridHNum * gridWNum - 1;//单页最多显示个数3*6-1，最后一格为删除键
        int pageNum;//页数
        // Rounds up: with total 40, 40 % 17 = 6, so pageNum = 40 / 17 + 1 = 3; with total 0 no
        // pages are built.
        if (total % showNum == 0)
            pageNum = total / showNum;  /*计算页数*/
        else
            pageNum = total / showNum + 1;  /*计算页数*/

        data = new ArrayList<View>();

        for (int page = 0; page < pageNum; page++) {    /*添加页*/
            data.add(createGridView(context, page));        /*添加视图*/
        }
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Opening the panel also hides the keyboard, so the two never show together.
     */
    public void showFace() {
        if (faceView.getVisibility() == View.VISIBLE)
            dissFace();
        else {
            faceView.setVisibility(View.VISIBLE);
            hideSoft();
        }
    }

    public void dissFace() {
        faceView.setVisibility(View.GONE);
    }

    public boolean getFaceState() {
        return faceView.getVisibility() == View.VISIBLE;
    }

    public void showSoft() {
        imm.showSoftInput(edit, 0);
    }

    public void hideSoft() {
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Moves the listeners to a new field; the old field keeps the listeners it was given.
     */
    public void bind(EditText edit) {
        this.edit = edit;
        this.edit.setOnClickListener(this);
        this.edit.setOnFocusChangeListener(this);
    }

    public EditText getBindEditView() {
        return edit;
    }

    /**
     * Page number selects the faces from showNum * number, and the second value passed to
     * GridAdapter is a count of faces, not an end index.
     */
    public GridView createGridView(Activity context, int number) {

        int _pStart = 0;
        int _pEnd = 0;
        _pStart = showNum * number;
        _pEnd = showNum + _pStart - 1;
        // With total 40, page 2 starts at 34 and its last index would be 50, which is past the
        // end, so the count is 40 - 34 = 6; page 0 ends at 16 and gets the full 17.
        if (_pEnd >= total) {
            _pEnd = total - _pStart;
        } else
            _pEnd = showNum;
        GridView grid = new GridView(context);
        grid.setAdapter(new GridAdapter(_pStart, _pEnd));
        grid.setNumColumns(gridWNum);
        grid.setBackgroundColor(Color.rgb(0xd6, 0xd3, 0xd6));
        grid.setHorizontalSpacing(1);
        grid.setVerticalSpacing(1);
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        grid.setGravity(Gravity.CENTER);
        grid.setOnItemClickListener(this);
        return grid;
    }

    /**
     * Removes one face name if the text ends with one, otherwise one character; empty text stays
     * empty.
     */
    private String deleteOne(String content) {
        String editText = "";
        // 12 is the length of a full name matched by zhengze ("f_static_0" plus two digits), so
        // "abcf_static_012" becomes "abc" while "abcd" becomes "abc".
        if (content.length() >= 12) {
            String tail = content.substring(content.length() - 12);
            if (tail.matches(zhengze)) {
                editText = content.substring(0, content.length() - 12);
            } else {
                editText = content.substring(0, content.length() - 1);
            }
        } else if (content.length() == 0) {
            editText = "";
        } else {
            editText = content.substring(0, content.length() - 1);
        }
        return editText;
    }

    /**
     * Grid cells for one page: begin_id is the first face index and totalFace the number of faces
     * on the page.
     */
    private class GridAdapter extends BaseAdapter {
        int begin_id;
        int totalFace;

        GridAdapter(int begin_id, int totalFace) {
            this.begin_id = begin_id;
            this.totalFace = totalFace;
        }

        @Override
        public int getCount() {
            // The extra slot is the delete cell, placed after the faces.
            return totalFace + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = LayoutInflater.from(activity).inflate(R.layout.face_item_one, null);
            ImageView img = (ImageView) v.findViewById(R.id.face_oneFace_img);
            // The last position is the delete cell; its tag is what onItemClick checks to tell it
            // from a face.
            if (position == totalFace) {
                img.setImageResource(R.drawable.f_delete);
                v.setTag(DELETE);
            } else {
                String imgName = "";
                // Builds the drawable name from the overall face index: 12 gives "f_static_012"
                // and 5 gives "f_static_005", so both match zhengze.
                if ((begin_id + position) >= 10) {
                    imgName = "f_static_0" + (begin_id + position);
                } else if ((begin_id + position) >= 0) {
                    imgName = "f_static_00" + (begin_id + position);
                }
                setImageFace(imgName, "drawable", activity, img);
                v.setTag(imgName);
            }
            return v;

        }
    }

    private void setImageFace(String res, String type, Context context, ImageView img) {
        // Looks the drawable up by name; a result of 0 means no such resource, and the image is
        // then left as it was.
        int resid = activity.getResources().getIdentifier(res, type, context.getPackageName());
        if (resid > 0 && img != null) {
            img.setImageResource(resid);
        }

    }

    //dp转px
    public int Dp2Px(Context context, float dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Starts at 0 and only grows, keeping the largest measured face height.
     */
    private int gridHeight;
    private int gridWNum = 6;
    private int gridHNum = 3;

    /*计算单个表情视图高度*/
    private void computeGrid(ImageView img) {
        // Unconstrained specs let the sample face report its natural size.
        int spec1 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int spec2 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        img.measure(spec1, spec2);  /*测量控件高度*/
        int height = img.getMeasuredHeight();
        if (height > gridHeight) {
            gridHeight = height;
        }
        // Pager height holds three rows, each a face plus 8 dp: a 48 px face at density 2 gives
        // (48 + 16) * 3 = 192 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (gridHeight + Dp2Px(activity, 8)) * gridHNum);
        pager.setLayoutParams(params);
    }

    /**
     * Matches exactly one 12-character face name; deleteOne and ExpressionUtil both use it.
     */
    public final static String zhengze = "f_static_0[0-9][0-9]";
    private final String DELETE = "delete";

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // New text is the old text plus the face name, or the old text minus one face for the
        // delete cell; the name always goes at the end, not at the cursor.
        StringBuffer content = new StringBuffer("");
        String img = v.getTag().toString();
        if (img.equals(DELETE)) {
            content.append(deleteOne(edit.getText().toString()));
        } else {
            content.append(edit.getText().toString());
            content.append(img);
        }
        // The whole text is rebuilt into a SpannableString on each tap, so earlier faces are
        // processed again along with the new one.
        SpannableString s = ExpressionUtil.getExpressionString(activity, content.toString(), zhengze);
        edit.setText(s);
        // Keeps the cursor after the last face added.
        edit.setSelection(s.length());
    }

    /**
     * Hides the keyboard as a side effect and returns the InputMethodManager's boolean result.
     */
    public boolean softInputType() {
        return imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        // Touching the text field switches from the face panel back to the keyboard.
        dissFace();
        showSoft();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus switches views; losing focus changes nothing.
        if (hasFocus) {
            dissFace();
            showSoft();
        }
    }
}
