/*
 * Lists FAQ entries where tapping a question shows or hides its answer. questions and answers are
 * parallel lists matched by position, and only the question list sets the row count, so answers
 * needs at least as many entries.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import belvitra.localizer.R;

import java.util.ArrayList;

public class FaqAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> questions;
    private ArrayList<String> answers;

    public FaqAdapter(Context context, ArrayList<String> question,
                      ArrayList<String> answer) {
        this.context = context;
        this.questions = question;
        this.answers = answer;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public String getItem(int position) {
        // Returns only the question text; the matching answer sits at the same position in
        // answers.
        return this.questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so an answer opened
        // by a tap returns to the layout's initial visibility once its row is rebuilt.
        convertView = vi.inflate(R.layout.faq_item, null);

        final TextView question = convertView.findViewById(R.id.question);
        final TextView answer = convertView.findViewById(R.id.answer);

        question.setText(questions.get(position));
        answer.setText(answers.get(position));

        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle only swaps GONE and VISIBLE; an answer that is INVISIBLE stays as it
                // is.
                if (answer.getVisibility() == View.GONE) {
                    answer.setVisibility(View.VISIBLE);
                } else if (answer.getVisibility() == View.VISIBLE) {
                    answer.setVisibility(View.GONE);
                }
            }
        });


        return convertView;
    }

}
