/*
 * Shows one news item in a detail fragment and lets the user post a comment on it. onCreate reads
 * the serialized item from the intent, adds a comment entry to the shared title bar, and wires up
 * the input box, the emoji panel and the send button. Sending checks the text first. With no
 * current user it opens a login screen for a result, and a successful login clicks send again so
 * the same text is posted. With a user it posts through AsyncHelper; on success the box is cleared
 * and the comment list opens. If the emoji panel is open, back closes the panel instead of the
 * screen.
 */
package com.valteza.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.news.TitleBarItemListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.fragment.LoginFragment;
import com.valteza.fragment.NewsDetailFragment;
import com.valteza.mlearning.R;
import com.valteza.service.NewsService;
import com.valteza.service.UserService;
import com.valteza.service.impl.AbstractNewsService;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.tools.FaceTools;

import java.util.concurrent.Callable;

/**
 * 新闻详情Activity,此Activity里面主要功能有：
 * <p>显示详情</p>
 * <p>显示评论列表 并评论</p>
 **/
public class NewDetailActivity extends BaseFragmentActivity implements View.OnClickListener{


    /**
     * Extra key under which the news item is read here and under which it is passed on to the
     * comment list screen.
     */
    public static final String NEWBEAN = "newBean";

    /**
     * The title bar is obtained as a service, not from this layout, so the menu added to it in
     * onCreate must be taken off again in onDestroy.
     */
    private TitleBar titleBar;

    private TextView tv_send;

    /**
     * Only the first tag is used, for the detail fragment.
     */
    private String[] tags = {"newDetail","comment"};

    private EditText et_content;

    private NewsService newsService;

    private UserService userService;

    private FaceTools facetools;

    /**
     * Kept as a field so the exact view added to the title bar can be removed in onDestroy.
     */
    private View rightMenu;

    /**
     * Target of posted comments (its id) and the object forwarded to the comment list.
     */
    private TitleBarItemListResult.Data data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newdetail);
        /*----------------沉浸式状态栏设置------------------------*/
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusBar);

        /*----------------初始化服务------------------------*/
        titleBar = (TitleBar) getSystemService("titlebar_service");
        newsService = AbstractNewsService.newInstance(this);
        userService = AbstractUserService.newInstance(this);


        /*----------------设置titlebar评论菜单------------------------*/
        rightMenu = LayoutInflater.from(this).inflate(R.layout.book_shelf_right_menu,null);
        // This menu layout's text view keeps the id tv_book_store, which is why onClick matches
        // that id to open the comment list.
        TextView tv_store = (TextView) rightMenu.findViewById(R.id.tv_book_store);
        tv_store.setText(getString(R.string.comment));
        tv_store.setOnClickListener(this);
        titleBar.addRightMenu(rightMenu);

        /*----------------评论输入框------------------------*/
        et_content = (EditText) findViewById(R.id.et_reply_content);
        //EditText失去焦点时隐藏表情框
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                switch (v.getId()){
                    case R.id.et_reply_content:
                        // The helper is assigned after this listener is set, so the null check
                        // covers a focus change before that.
                        if(!hasFocus && facetools != null)
                            facetools.dissFace();
                        break;
                }
            }
        });

        //表情初始化
        facetools = new FaceTools(this,77,et_content);

        //发表评论
        tv_send = (TextView) findViewById(R.id.tv_comment_send);
        tv_send.setOnClickListener(this);

        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);

        //表情按钮
        findViewById(R.id.iv_smile).setOnClickListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        /*----------------获取传递数据------------------------*/
        data = (TitleBarItemListResult.Data) getIntent().getSerializableExtra(NEWBEAN);

        /*----------------显示新闻详情界面------------------------*/
        NewsDetailFragment newsDetailFragment = NewsDetailFragment.getInstance(data);

        // The container id comes from com.valteza.api.R, not the app's own R.
        transaction.add(com.valteza.api.R.id.fragment_container,newsDetailFragment,tags[0]).commit();



    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.tv_book_store:
                //进入评论列表
                JumpToCommentList();
                break;

            case R.id.iv_smile:
                //显示表情
                facetools.showFace();

                break;
            case R.id.tv_comment_send:
                //评论内容提交
                sumbitComment();
                break;
            case R.id.back:
                // Matches the hardware back key: an open emoji panel is closed first, and only a
                // second press finishes the screen.
                if (facetools.getFaceState()) {
                    facetools.dissFace();
                }else{
                    finish();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the comment menu would stay on the title bar after the screen closes.
        titleBar.removeRightMenu(rightMenu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Every key is consumed because the method returns true. Only back does anything, through
        // goBack, so no other key gets default handling.
        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 是否显示表情界面
     */
    private void goBack() {
        if (facetools.getFaceState()) {
            facetools.dissFace();
        }
        else{
            finish();
        }
    }

    /**
     * 进入评论界面
     */
    public void JumpToCommentList(){
        Intent intent=new Intent(this, NewCommentActivity.class);
        Bundle mBundle = new Bundle();
        // Same key and same item, so the comment screen shows the comments of this news item.
        mBundle.putSerializable(NEWBEAN,data);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /*----------------评论提交------------------------*/
    private void sumbitComment(){

        final String content = et_content.getText().toString();
        // getText().toString() does not return null, so the empty-string check is the one that
        // matters. Whitespace-only text is still sent.
        if(null != content && !"".equals(content)){
            facetools.dissFace();
            // A missing user maps to -1, and any negative id counts as not logged in.
            int userId = userService.getCurrentUser() == null? -1 : userService.getCurrentUser().userId;
            if(userId < 0){
                Intent intent = new Intent(this,ContainerActivity.class);
                intent.putExtra("title",getString(R.string.login));
                intent.putExtra("className",LoginFragment.class.getName());
                // Login runs in ContainerActivity hosting LoginFragment by class name. The typed
                // text stays in the box while it runs.
                startActivityForResult(intent,LOGIN_REQUEST_CODE);
            }else{
                loginComment(data.id,userId,content);
            }

        }else{
            Toast.makeText(this,"评论内容不能为空！",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Matched in onActivityResult to recognise the return from the login screen.
     */
    private final int LOGIN_REQUEST_CODE = 10001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //登录成功
        if(LOGIN_REQUEST_CODE == requestCode && RESULT_OK == resultCode){
            // The box still holds the text, so sumbitComment runs again, now finds a user and
            // posts it.
            tv_send.performClick();
        }
    }

    /**
     * 登录用户评论
     * @param id
     * @param userId
     * @param content
     */
    private void loginComment(final int id,final int userId,final String content){
        // The Callable makes the service request and its Result goes to run. onPreExecute shows
        // the dialog, and run dismisses it.
        AsyncHelper.getInstance().async(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                return newsService.replyNewsDocumentById(id,userId,content);
            }
        },new AsyncHelper.UIRunnable<Result>() {

            ProgressDialog progressDialog = new ProgressDialog(NewDetailActivity.this){
                @Override
                public void show() {
                    // Not cancellable, so the dialog stays up until run dismisses it.
                    setCancelable(false);
                    setMessage(getString(R.string.comment_summbit));
                    super.show();
                }
            };

            @Override
            public void run(Result t) {
                progressDialog.dismiss();
                // Success needs a non-null Result with resultCode 0. A null result or any other
                // code shows the failure toast and leaves the text in place for another try.
                if(null != t && 0 == t.resultCode){
                    Toast.makeText(NewDetailActivity.this,getString(R.string.comment_summbit_success),Toast.LENGTH_LONG).show();
                    //清空编辑状态
                    et_content.setText("");
                    // Opens the comment list for the same item after the box is cleared.
                    JumpToCommentList();

                }else{
                    Toast.makeText(NewDetailActivity.this,getString(R.string.comment_summbit_fail),Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPreExecute() {
                progressDialog.show();
            }
        });
    }




}
