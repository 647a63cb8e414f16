/*
 * Shows one question of an exam, taken by its 1-based number from the ExamResult of the parent
 * fragment, with its options in a list whose markers reflect the answers held in the parent's
 * AnswerRecord. onAttach finds which of two parents hosts it, and onViewCreated then reads both
 * the exam and the record through that parent, so the parent must be known before the view is
 * built. Under an ExamFragment, tapping an option writes the new answer into the shared
 * AnswerRecord and redraws the list. Under an ExamAnalysisFragment the list cannot be tapped and
 * instead shows a tick beside each correct option.
 */
package com.valteza.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valteza.api.bean.exam.ExamItemBean;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.mlearning.R;
import com.valteza.service.bean.exam.AnswerRecord;

public class TopicFragment extends Fragment {

    /**
     * Bundle key under which newFragment stores the topic number that getTopicNo reads back.
     */
    private static final String TOPICNO = "topicNo";
    /**
     * Set in onAttach when the parent is an ExamFragment; its presence turns on answering mode and
     * makes it the source of the exam and the record.
     */
    ExamFragment examFragment;
    /**
     * Set in onAttach when the parent is an ExamAnalysisFragment; its presence turns on the
     * right-answer ticks, and it is used only when examFragment is null.
     */
    ExamAnalysisFragment examAnalysisFragment;

    /**
     * topicNo is 1-based: onViewCreated reads data.get(topicNo - 1), so 1 shows the first topic.
     */
    public static Fragment newFragment(int topicNo) {
        TopicFragment topicFragment = new TopicFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TOPICNO, topicNo);
        topicFragment.setArguments(bundle);
        return topicFragment;
    }

    /**
     * getInt falls back to 1 when the key is absent.
     */
    private int getTopicNo() {
        return getArguments() == null ? 0 : getArguments().getInt(TOPICNO, 1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both checks run before onViewCreated, which relies on whichever field ends up set; with
        // neither parent, getExamResult and getAnswerRecord return null.
        if(getParentFragment() instanceof ExamFragment){
           examFragment = (ExamFragment)getParentFragment();
        }
        if(getParentFragment() instanceof ExamAnalysisFragment){
            examAnalysisFragment = (ExamAnalysisFragment)getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Converts the 1-based number to a list index, so topic 3 reads data.get(2); topic is
        // final because the adapter and click listener below capture it.
        final ExamItemBean.Topic topic = getExamResult().info.data.get(getTopicNo() - 1);

        // The label is 单选题 (single choice) for type 1, 多选题 (multiple choice) for 2 and 判断题
        // (true/false) for 3; any other code keeps 未知 (unknown).
        String topicTypeName = "未知";
        if(topic.topicType == 1){
            topicTypeName = "单选题";
        }else if(topic.topicType == 2){
            topicTypeName = "多选题";
        }else if(topic.topicType == 3){
            topicTypeName = "判断题";
        }

        ((TextView) view.findViewById(R.id.tv_topic1)).setText(topicTypeName);
        ((TextView) view.findViewById(R.id.tv_topic2)).setText(topicTypeName);
        ((TextView) view.findViewById(R.id.tv_topic_content)).setText(Html.fromHtml("<font color='#CEECDD'>"+topicTypeName +"占</font>" + topic.content));

        ListView listView = (ListView) view.findViewById(com.valteza.api.R.id.listView);
        // One row per entry of topic.answerList; each row shows the option code, its text, a
        // selected or unselected background and, in analysis mode, a tick.
        listView.setAdapter(new BaseAdapter() {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                ExamItemBean.Topic.Answer answer = getItem(position);
                // Standard view-holder reuse: a new row is inflated and its views cached in the
                // tag only once, and recycled rows take the cached views back.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.answer_item, parent, false);
                    holder = new ViewHolder();
                    holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                    holder.tv_no = (TextView) convertView.findViewById(R.id.tv_no);
                    holder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Read again for every row, so a change made by the click listener shows after
                // notifyDataSetChanged.
                String topicAnswer = getAnswerRecord().get(topic.id);
                switch (topic.topicType) {
                    case 1://单选题
                    case 3://判断题
                        // For single choice and true/false the whole stored string is one code,
                        // compared after trimming: exam_xh marks the chosen option and exam_xh2
                        // every other one.
                        if (answer.answerCode != null && topicAnswer!=null &&
                                answer.answerCode.trim().equals(topicAnswer.trim())) {
                            holder.tv_no.setBackgroundResource(R.drawable.exam_xh);
                        } else {
                            holder.tv_no.setBackgroundResource(R.drawable.exam_xh2);
                        }
                        break;
                    case 2://多选题
                        if (answer.answerCode != null) {
                            // A missing record becomes an empty string so split still works; with
                            // "A,C" stored, options A and C get exam_xh and B gets exam_xh2.
                            String[] answerarry = (topicAnswer == null ? "" : topicAnswer).split(",");
                            int resId = R.drawable.exam_xh2;
                            for (String myAnswer : answerarry) {
                                if (answer.answerCode.trim().equals(myAnswer.trim())) {
                                    resId = R.drawable.exam_xh;
                                    break;
                                }
                            }
                            holder.tv_no.setBackgroundResource(resId);
                        }
                        break;
                    default:
                        holder.tv_no.setBackgroundResource(R.drawable.exam_xh2);
                }

                holder.tv_no.setText(answer.answerCode );
                holder.tv_title.setText(answer.answerContent + "");
                //答案分析下显示对错
                if(examAnalysisFragment != null) {
                    //判断正确答案
                    if(topic.rightAnswers == null //如果正确答案为空或当前答案为空
                            || answer.answerCode == null || "".equals(answer.answerCode)){
                        holder.iv_right.setVisibility(View.GONE);
                        return convertView;
                    }
                    boolean isright = false;
                    // rightAnswers is comma separated and trimmed piece by piece, so "B, D" puts a
                    // tick on options B and D.
                    String[] rightanswerarry = topic.rightAnswers.split(",");
                    for (String rightanswer : rightanswerarry) {
                        if (answer.answerCode.trim().equals(rightanswer.trim())) {
                            isright = true;
                            break;
                        }
                    }
                    if(isright){
                        holder.iv_right.setVisibility(View.VISIBLE);
                    }else {
                        holder.iv_right.setVisibility(View.GONE);
                    }
                }

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Uses the answer's own id as the row id rather than its position.
                return getItem(position).id;
            }

            @Override
            public ExamItemBean.Topic.Answer getItem(int position) {
                return topic.answerList.get(position);
            }

            @Override
            public int getCount() {
                // A null list yields zero rows, so getItem and getView are never called for it.
                return topic.answerList == null ? 0 : topic.answerList.size();
            }

            class ViewHolder {
                TextView tv_title;
                TextView tv_no;
                ImageView iv_right;
            }
        });
        // The listener is added only in exam mode, which leaves the analysis view read-only.
        if(examFragment != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    ExamItemBean.Topic.Answer answer = topic.answerList.get(position);


                    switch (topic.topicType) {
                        case 1:
                        case 3: {
                            // Single choice and true/false keep one code, so a tap replaces any
                            // earlier answer.
                            getAnswerRecord().put(topic.id, answer.answerCode);
                        }
                        break;
                        case 2: {
                            // Multiple choice toggles the tapped code: with "A,C" stored, tapping
                            // C gives ",A" and then "A", and tapping B gives ",A,C,B" and then
                            // "A,C,B".
                            String answers = getAnswerRecord().get(topic.id);
                            if (answers != null) {
                                boolean exist = false;
                                String newanswers = "";
                                for (String answerCode : answers.split(",")) {
                                    if (answer.answerCode.trim().equals(answerCode.trim())) {
                                        exist = true;
                                    } else {
                                        newanswers += "," + answerCode.trim();
                                    }
                                }
                                if (!exist) {
                                    newanswers += "," + answer.answerCode.trim();
                                }
                                // Every kept or added code is prefixed with a comma, so the first
                                // character is dropped here; removing the last code clears the answer.
                                getAnswerRecord().put(topic.id, newanswers.startsWith(",") ? newanswers.substring(1) : null);

                            } else {
                                // The first pick for this topic is stored as a bare code, with no
                                // comma.
                                getAnswerRecord().put(topic.id, answer.answerCode);
                            }
                        }
                        break;

                    }
                    ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();

                }
            });
        }

    }

    /**
     * The ExamFragment parent wins over the analysis parent; with neither attached the result is
     * null.
     */
    private ExamResult getExamResult(){
        return examFragment != null ? examFragment.getExamResult() : examAnalysisFragment!=null ? examAnalysisFragment.getExamResult() :null;
    }

    /**
     * Checks the parents in the same order as getExamResult, so the exam and its answer record
     * always come from the same parent.
     */
    private AnswerRecord getAnswerRecord(){
        return examFragment != null ? examFragment.getAnswerRecord() : examAnalysisFragment!=null ? examAnalysisFragment.getAnswerRecord() :null;
    }


}
