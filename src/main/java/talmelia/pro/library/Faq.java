package talmelia.pro.library;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * The frequently asked questions: each question of R.array.faq_questions is shown with the answer
 * at the same index of R.array.faq_answers. Started by Info's report button and ActionHandler's
 * support action.
 */
public class Faq extends FragmentActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        ((Button) findViewById(R.id.faqCloseButton)).setOnClickListener(this);

        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        LinearLayout list = (LinearLayout) findViewById(R.id.faqList);
        for (int i = 0; i < questions.length && i < answers.length; i++) {
            View row = getLayoutInflater().inflate(R.layout.faq_row, list, false);
            ((TextView) row.findViewById(R.id.faqQuestion)).setText(questions[i]);
            ((TextView) row.findViewById(R.id.faqAnswer)).setText(answers[i]);
            list.addView(row);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.faqCloseButton) {
            finish();
        }
    }
}
