/*
 * Builds and runs an ad's feedback form as plain views added to a caller's view group. attach must
 * come first: it places an info button and the hidden form, replacing any left by an earlier
 * attach. Tapping the info button shows the form and hides the button; Close and Submit hand off
 * to the FeedbackListener, while hideView, dismiss and setTagVisibility change visibility without
 * telling it. FeedbackManager stands apart: given the answers, it builds the query and sends it
 * once on its own thread.
 */
package widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ad.error.AdException;
import ad.model.Ad;
import app.helper.QueryUtils;
import app.helper.StringUtils;
import app.helper.TestButtonIds;
import app.helper.ToastUtils;
import app.settings.AdSettings;
import logging.Logger;
import manager.AdManager;
import network.ResponseHandler;

/**
 * The ad's feedback form: an info button over the player opens a panel with a few reasons, an
 * optional comment, a "helpful" box and a submit button; its manager sends the answer.
 */
public class FeedbackLayout {

    /**
     * Told when the user leaves the form, submits it, or the form shows or hides.
     */
    public interface FeedbackListener {
        void onFeedbackExit();

        void onFeedbackSubmitted(String response, String didVideoHelpReason, String foundAdHelpful);

        void onFeedbackVisibilityChanged(boolean isVisible);
    }

    /**
     * Shown as radio buttons; the chosen text is what Submit passes as the response.
     */
    private static final String[] REASONS = {"Not relevant to me", "Seen it too often", "Offensive"};

    /**
     * Null until attach; replaced by a new form on every attach.
     */
    public View feedbackView;
    public final FeedbackManager feedbackManager = new FeedbackManager();
    private TextView infoButton;
    private FeedbackListener listener;

    /**
     * Adds the info button (hidden until the presenter shows it; gravity places it, e.g.
     * Gravity.LEFT) and the hidden form to the parent view group.
     */
    public void attach(View parent, Context context, int gravity) {
        // parent must be a ViewGroup or this cast throws; the FrameLayout params below give
        // gravity its effect in a FrameLayout parent.
        ViewGroup group = (ViewGroup) parent;
        // Removes the views of an earlier attach so the parent does not end up with two sets.
        removeFromParent(infoButton);
        removeFromParent(feedbackView);

        infoButton = new TextView(context);
        infoButton.setText("Info");
        infoButton.setTextColor(Color.BLACK);
        infoButton.setBackgroundColor(0xFFFDD835);
        // Padding here and in the form is in raw pixels, not converted with dp.
        infoButton.setPadding(16, 8, 16, 8);
        infoButton.setTag("tellalin_tag_trigger_info_button");
        infoButton.setVisibility(View.GONE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
        // CENTER_VERTICAL is always added, so Gravity.LEFT puts the button at the middle of the
        // left edge.
        group.addView(infoButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_VERTICAL));

        feedbackView = buildForm(context);
        feedbackView.setTag("tellalin_tag_info_pop_up");
        feedbackView.setVisibility(View.GONE);
        group.addView(feedbackView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private View buildForm(Context context) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setBackgroundColor(0xEE202020);
        form.setPadding(24, 24, 24, 24);
        // A clickable form consumes taps, so they do not reach the views beneath the panel.
        form.setClickable(true);

        TextView title = new TextView(context);
        title.setText("Why are you giving feedback on this ad?");
        title.setTextColor(Color.WHITE);
        form.addView(title);

        final RadioGroup reasons = new RadioGroup(context);
        // RadioGroup gives each button an id as it is added, which the checked-change and submit
        // code rely on.
        for (String reason : REASONS) {
            RadioButton choice = new RadioButton(context);
            choice.setText(reason);
            choice.setTextColor(Color.WHITE);
            reasons.addView(choice);
        }
        form.addView(reasons);

        final EditText comment = new EditText(context);
        comment.setHint("Tell us more (optional)");
        comment.setTextColor(Color.WHITE);
        comment.setSingleLine(true);
        form.addView(comment);

        final CheckBox helpful = new CheckBox(context);
        helpful.setText("I found this ad helpful");
        helpful.setTextColor(Color.WHITE);
        form.addView(helpful);

        LinearLayout buttons = new LinearLayout(context);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, leaving is up to it; without one the form hides and the info
                // button returns.
                if (listener != null) {
                    listener.onFeedbackExit();
                } else {
                    hideView(feedbackView);
                }
            }
        });
        buttons.addView(close);

        final Button submit = new Button(context);
        submit.setText("Submit");
        submit.setContentDescription(TestButtonIds.submitFeedbackButtonTestId);
        // Disabled until a reason is chosen; a checkedId of -1 means no choice.
        submit.setEnabled(false);
        reasons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                submit.setEnabled(checkedId != -1);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the checked button up by id; with none checked the lookup gives null and
                // nothing is sent. The form is left as it is, the comment is trimmed, and the box
                // becomes "yes" or "no".
                RadioButton choice = reasons.findViewById(reasons.getCheckedRadioButtonId());
                if (choice != null && listener != null) {
                    listener.onFeedbackSubmitted(choice.getText().toString(), comment.getText().toString().trim(),
                            helpful.isChecked() ? "yes" : "no");
                }
            }
        });
        buttons.addView(submit);
        form.addView(buttons);
        return form;
    }

    private void show() {
        // Does nothing before attach or while the form already shows, so the listener hears true
        // once per opening.
        if (feedbackView == null || isShowing()) {
            return;
        }
        feedbackView.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.GONE);
        if (listener != null) {
            listener.onFeedbackVisibilityChanged(true);
        }
    }

    public boolean isShowing() {
        return feedbackView != null && feedbackView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the view; hiding the form brings the info button back.
     */
    public void hideView(View view) {
        if (view == null) {
            return;
        }
        // Hiding here does not tell the listener.
        view.setVisibility(View.GONE);
        if (view == feedbackView && infoButton != null) {
            infoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the form and its keyboard for good, as the ad closes; the listener is not told.
     */
    public void dismiss(Context context) {
        if (feedbackView != null) {
            // The form's window token lets the keyboard opened from its comment field be closed.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(feedbackView.getWindowToken(), 0);
            }
            feedbackView.setVisibility(View.GONE);
        }
        if (infoButton != null) {
            infoButton.setVisibility(View.GONE);
        }
    }

    public void setupFeedbackListener(FeedbackListener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the form ("tellalin_tag_info_pop_up") or the info button
     * ("tellalin_tag_trigger_info_button"); before attach there is nothing to change.
     */
    public void setTagVisibility(String tag, int visibility) {
        // Any other tag changes nothing, and the listener is not told in either case.
        View view = "tellalin_tag_info_pop_up".equals(tag) ? feedbackView
                : "tellalin_tag_trigger_info_button".equals(tag) ? infoButton : null;
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Sends the user's feedback, once per ad view, as a GET to the feedback URL of the settings.
     */
    public static class FeedbackManager {
        /**
         * Public and never reset here, so one FeedbackManager sends at most one answer.
         */
        public boolean submitted;

        /**
         * Returns false, sending nothing, when feedback was already submitted, there is no answer
         * or the settings hold no feedback URL. Otherwise marks it submitted, thanks the user and
         * returns true while the request runs on a background thread (a failure there is logged).
         */
        public boolean submitFeedback(Context context, String response, String didVideoHelpReason, String foundAdHelpful,
                                      Ad ad, String playBackTimeString) {
            final String url = AdSettings.getInstance().getFeedbackHtmlPath();
            // Checked before anything is built; a send that fails later still leaves submitted
            // true.
            if (submitted || !StringUtils.isNotEmpty(response) || !StringUtils.isUrl(url)) {
                return false;
            }
            StringBuilder params = new StringBuilder();
            // A URL without "?" gets "?appId=", one that already has a query gets "&appId="; the
            // other parameters always follow with "&". A null ad sends an empty offerId.
            QueryUtils.appendParam(params, url.contains("?") ? "&appId=" : "?appId=", AdManager.getInstance().getAppId());
            QueryUtils.appendParam(params, "&offerId=", ad != null ? ad.getOfferId() : "");
            QueryUtils.appendParam(params, "&response=", response);
            QueryUtils.appendParam(params, "&reason=", didVideoHelpReason);
            QueryUtils.appendParam(params, "&helpful=", foundAdHelpful);
            QueryUtils.appendParam(params, "&playbackTime=", playBackTimeString);
            final String query = params.toString();
            // Set before the request starts, so a second call returns false even while the first
            // is still sending.
            submitted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        QueryUtils.fetch(url, query, new ResponseHandler());
                    } catch (AdException e) {
                        Logger.error("Feedback not sent", e);
                    }
                }
            }).start();
            // The thanks shows at once, not after the request ends.
            ToastUtils.show(context, "Thank you for your feedback");
            return true;
        }
    }
}
