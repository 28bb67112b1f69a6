/*
 * Shows one survey question, taken from the application-wide question list at the index given to
 * newInstance, with one radio button per answer. Picking any answer enables the continue button.
 * Pressing it only tells the host through OnContinuePressedListener; this fragment keeps no answer
 * itself. onAttach requires the host to implement that interface, so the listener is set before
 * any click.
 */
package com.telleto.app.zapsurveys.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.utils.MyApplication;

import java.util.ArrayList;

public class SurveyActivityFragment extends Fragment {
    private OnContinuePressedListener listener;
    /**
     * Index into MyApplication's survey question list, read back from the arguments in
     * onCreateView.
     */
    private int position;
    private Button buttonContinue;
    private RadioGroup radioGroup;
    private MyApplication myApp;

    public static SurveyActivityFragment newInstance(int position) {
        SurveyActivityFragment fragment = new SurveyActivityFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the index survives when the system recreates the fragment.
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    public SurveyActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_survey, container, false);
        myApp = (MyApplication) getActivity().getApplication();
        position = getArguments().getInt("position");
        TextView textViewQuestion = (TextView) rootView.findViewById(R.id.textViewQuestion);

        buttonContinue = (Button) rootView.findViewById(R.id.buttonContinue);
        // On the last question the button reads "finish" instead: with 5 questions, position 4
        // passes the test 4 >= 4.
        if (position >= myApp.getSurveyQuestions().size() - 1) {
            buttonContinue.setText(getActivity().getResources().getString(R.string.button_finish_survey));
        }

        radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroupAnswers);

        textViewQuestion.setText(myApp.getSurveyQuestions().get(position).getQuestion());
        loadOptions();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                buttonContinue.setEnabled(true);
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFragmentCompleted();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time if the host cannot receive completion events, rather than at the
        // first click.
        if (!(context instanceof OnContinuePressedListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement SurveyActivityFragment.OnContinuePressedListener");
        } else {
            listener = (OnContinuePressedListener) context;
        }
    }

    public interface OnContinuePressedListener {
        void onFragmentCompleted();
    }

    /**
     * Each button's id is its answer index, so the checked id in the group equals the position in
     * the answers list.
     */
    private void loadOptions() {
        ArrayList<String> answers = myApp.getSurveyQuestions().get(position).getAnswers();

        for (int i = 0; i < answers.size(); i++) {
            RadioButton btn = new RadioButton(getActivity());
            btn.setId(i);
            btn.setText(answers.get(i));
            radioGroup.addView(btn);
        }
    }
}
