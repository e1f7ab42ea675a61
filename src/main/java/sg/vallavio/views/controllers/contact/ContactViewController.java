/*
 * Shows a contact screen for one music station: its name, a description and six contact buttons
 * (call, SMS, website, email, Facebook, Twitter), each with a label showing the address it uses.
 * The constructor finds each child view by resource name, fills the labels and hides buttons whose
 * station field is empty. initViewImages then applies theme drawables and hides any button lacking
 * a drawable or an address. A click launches the matching system activity; if a dial, SMS or email
 * activity can't be started, a dialog shows the address instead.
 */
package sg.vallavio.views.controllers.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.IntentSupport;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class ContactViewController extends TitleViewController {
    protected final ImageButton btn_call;
    protected final ImageButton btn_sms;
    protected final ImageButton btn_email;
    protected final ImageButton btn_website;
    protected final ImageButton btn_facebook;
    protected final ImageButton btn_twitter;
    /**
     * A label stays null when its button is missing or hidden, when the layout lacks it, or when
     * the shared app is absent; only labels of kept buttons get text.
     */
    protected final TextView lbl_callDesc;
    protected final TextView lbl_smsDesc;
    protected final TextView lbl_emailDesc;
    protected final TextView lbl_websiteDesc;
    protected final TextView lbl_facebookDesc;
    protected final TextView lbl_twitterDesc;
    protected final TextView lbl_stationName;
    protected final TextView lbl_stationDesc;
    /**
     * Null when the layout lacks the view or RadioactiveApp.shared is null; every use checks for
     * null first.
     */
    protected final ImageView img_bg;
    protected final ImageView img_station;
    /**
     * Dereferenced without a null check in the constructor, in initViewImages and in each click
     * handler, so a station is required.
     */
    protected final MusicStation station;

    /**
     * Unpacks the argument bundle. Its auto-update flag isn't forwarded, because the main
     * constructor always passes false to the superclass.
     */
    public ContactViewController(ContactViewControllerArguments args) {
        this(
                args.getMainActivity(),
                args.getControllerView(),
                args.getRadioactiveViewListener(),
                args.getTitleBar(),
                args.getMusicStation()
        );
    }

    public ContactViewController(
            RadioactiveActivity activity,
            View _controllerView,
            IRadioactiveViewListener _listener,
            TitleBar title,
            MusicStation _station) {
        super(activity, _controllerView, _listener, false, title);

        station = _station;
        // Without the shared app no view ids can be resolved, so the else branch nulls every field
        // and only the final initViewImages call does work.
        if (RadioactiveApp.shared != null) {
            Object childView = findViewById(RadioactiveApp.shared.getViewIdForName("contact__bg"));
            // The instanceof test also turns a missing view into null, because instanceof is false
            // for null.
            img_bg = (childView instanceof ImageView) ? (ImageView) childView : null;

            childView = findViewById(RadioactiveApp.shared.getViewIdForName("contact__img_station"));
            img_station = (childView instanceof ImageView) ? (ImageView) childView : null;

            childView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_contact_call"));
            btn_call = (childView instanceof ImageButton) ? (ImageButton) childView: null;
            // Each contact channel follows the same pattern. An empty station field hides the
            // button and leaves its label null; otherwise the label, if the layout has one, shows
            // the address.
            if (btn_call != null) {
                if (!StringUtils.IsNullOrEmpty(station.tel)) {
                    childView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_contact_call_desc"));
                    lbl_callDesc = (childView instanceof TextView) ? (TextView)childView : null;
                    if (lbl_callDesc != null) {
                        lbl_callDesc.setText(station.tel);
                        // A marquee label scrolls only while selected, so marquee labels are
                        // selected here to start scrolling.
                        if (lbl_callDesc.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                            lbl_callDesc.setSelected(true);
                        }
                    }
                } else {
                    btn_call.setVisibility(View.GONE);
                    lbl_callDesc = null;
                }
            } else {
                // With no button, the label is never looked up, even if the layout contains it.
                lbl_callDesc = null;
            }

            childView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_contact_sms"));
            btn_sms = (childView instanceof ImageButton) ? (ImageButton) childView: null;
            if (btn_sms != null) {
                if (!StringUtils.IsNullOrEmpty(station.sms)) {
                    childView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_contact_sms_desc"));
                    lbl_smsDesc = (childView instanceof TextView) ? (TextView)childView : null;
                    if (lbl_smsDesc != null) {
                        lbl_smsDesc.setText(station.sms);
                        if (lbl_smsDesc.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                            lbl_smsDesc.setSelected(true);
                        }
                    }
                } else {
                    btn_sms.setVisibility(View.GONE);
                    lbl_smsDesc = null;
                }
            } else {
                lbl_smsDesc = null;
            }

            childView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_contact_website"));
            btn_website = (childView instanceof ImageButton) ? (ImageButton) childView: null;
            if (btn_website != null) {
                if (!StringUtils.IsNullOrEmpty(station.websiteUrl)) {
                    childView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_contact_website_desc"));
                    lbl_websiteDesc = (childView instanceof TextView) ? (TextView)childView : null;
                    if (lbl_websiteDesc != null) {
                        lbl_websiteDesc.setText(station.websiteUrl);
                        if (lbl_websiteDesc.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                            lbl_websiteDesc.setSelected(true);
                        }
                    }
                } else {
                    btn_website.setVisibility(View.GONE);
                    lbl_websiteDesc = null;
                }
            } else {
                lbl_websiteDesc = null;
            }

            childView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_contact_email"));
            btn_email = (childView instanceof ImageButton) ? (ImageButton) childView: null;
            if (btn_email != null) {
                if (!StringUtils.IsNullOrEmpty(station.email)) {
                    childView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_contact_email_desc"));
                    lbl_emailDesc = (childView instanceof TextView) ? (TextView)childView : null;
                    if (lbl_emailDesc != null) {
                        lbl_emailDesc.setText(station.email);
                        if (lbl_emailDesc.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                            lbl_emailDesc.setSelected(true);
                        }
                    }
                } else {
                    btn_email.setVisibility(View.GONE);
                    lbl_emailDesc = null;
                }
            } else {
                lbl_emailDesc = null;
            }

            childView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_contact_facebook"));
            btn_facebook = (childView instanceof ImageButton) ? (ImageButton) childView: null;
            if (btn_facebook != null) {
                if (!StringUtils.IsNullOrEmpty(station.facebookUrl)) {
                    childView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_contact_facebook_desc"));
                    lbl_facebookDesc = (childView instanceof TextView) ? (TextView)childView : null;
                    if (lbl_facebookDesc != null) {
                        lbl_facebookDesc.setText(station.facebookUrl);
                        if (lbl_facebookDesc.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                            lbl_facebookDesc.setSelected(true);
                        }
                    }
                } else {
                    btn_facebook.setVisibility(View.GONE);
                    lbl_facebookDesc = null;
                }
            } else {
                lbl_facebookDesc = null;
            }

            childView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_contact_twitter"));
            btn_twitter = (childView instanceof ImageButton) ? (ImageButton) childView: null;
            if (btn_twitter != null) {
                if (!StringUtils.IsNullOrEmpty(station.twitterUrl)) {
                    childView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_contact_twitter_desc"));
                    lbl_twitterDesc = (childView instanceof TextView) ? (TextView)childView : null;
                    if (lbl_twitterDesc != null) {
                        lbl_twitterDesc.setText(station.twitterUrl);
                        if (lbl_twitterDesc.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                            lbl_twitterDesc.setSelected(true);
                        }
                    }
                } else {
                    btn_twitter.setVisibility(View.GONE);
                    lbl_twitterDesc = null;
                }
            } else {
                lbl_twitterDesc = null;
            }

            // The name and description labels don't depend on any button. An empty field leaves
            // the label null, and its view keeps whatever text the layout gave it.
            if (!StringUtils.IsNullOrEmpty(station.name)) {
                childView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_contact_station_name"));
                lbl_stationName = (childView instanceof TextView) ? (TextView)childView : null;
                if (lbl_stationName != null) {
                    lbl_stationName.setText(station.name);
                    if (lbl_stationName.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                        lbl_stationName.setSelected(true);
                    }
                }
            } else {
                lbl_stationName = null;
            }

            if (!StringUtils.IsNullOrEmpty(station.description)) {
                childView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_contact_station_desc"));
                lbl_stationDesc = (childView instanceof TextView) ? (TextView)childView : null;
                if (lbl_stationDesc != null) {
                    lbl_stationDesc.setText(station.description);
                    if (lbl_stationDesc.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                        lbl_stationDesc.setSelected(true);
                    }
                }
            } else {
                lbl_stationDesc = null;
            }

            // Buttons missing from the layout are passed as null along with the rest.
            setOnClickListener(btn_call, btn_website, btn_sms, btn_email, btn_facebook, btn_twitter);
        } else {
            img_bg = null;
            img_station = null;
            btn_call = null;
            btn_sms = null;
            btn_email = null;
            btn_website = null;
            btn_facebook = null;
            btn_twitter = null;
            lbl_callDesc = null;
            lbl_smsDesc = null;
            lbl_websiteDesc = null;
            lbl_emailDesc = null;
            lbl_facebookDesc = null;
            lbl_twitterDesc = null;
            lbl_stationName = null;
            lbl_stationDesc = null;
        }

        // Runs after every final field is assigned, including in the branch where all views are
        // null.
        initViewImages();
    }

    /**
     * Shows the image in the layout's own contact__bg view when there is one, hiding that view for
     * a null image; only layouts without it fall back to the superclass.
     */
    @Override
    public void setBackgroudDrawable(Drawable image) {
        if (img_bg != null) {
            if (image != null) {
                img_bg.setImageDrawable(image);
                img_bg.setVisibility(View.VISIBLE);
            } else {
                img_bg.setVisibility(View.GONE);
            }
        } else {
            super.setBackgroudDrawable(image);
        }
    }

    @Override
    public void initViewImages() {
        super.initViewImages();

        Drawable img;
        if (img_station != null) {
            img = mainActivity.themesManager.getButtonDrawable("contact__station");
            if (img != null) {
                img_station.setImageDrawable(img);
                img_station.setVisibility(View.VISIBLE);
            } else {
                // A missing theme drawable hides the station image rather than leaving whatever
                // the layout set.
                img_station.setVisibility(View.GONE);
            }
        }

        if (btn_sms != null) {
            img = mainActivity.themesManager.getButtonDrawable("contact__btn_sms");
            if (img != null && !StringUtils.IsNullOrEmpty(station.sms)) {
                btn_sms.setImageDrawable(img);
                btn_sms.setVisibility(View.VISIBLE);
            } else {
                btn_sms.setVisibility(View.GONE);
            }
        }

        if (btn_call != null) {
            img = mainActivity.themesManager.getButtonDrawable("contact__btn_call");
            if (img != null && !StringUtils.IsNullOrEmpty(station.tel)) {
                btn_call.setImageDrawable(img);
                btn_call.setVisibility(View.VISIBLE);
            } else {
                btn_call.setVisibility(View.GONE);
            }
        }

        if (btn_website != null) {
            img = mainActivity.themesManager.getButtonDrawable("contact__btn_website");
            if (img != null && !StringUtils.IsNullOrEmpty(station.websiteUrl)) {
                btn_website.setImageDrawable(img);
                btn_website.setVisibility(View.VISIBLE);
            } else {
                btn_website.setVisibility(View.GONE);
            }
        }

        if (btn_facebook != null) {
            img = mainActivity.themesManager.getButtonDrawable("contact__btn_facebook");
            if (img != null && !StringUtils.IsNullOrEmpty(station.facebookUrl)) {
                btn_facebook.setImageDrawable(img);
                btn_facebook.setVisibility(View.VISIBLE);
            } else {
                btn_facebook.setVisibility(View.GONE);
            }
        }

        if (btn_twitter != null) {
            img = mainActivity.themesManager.getButtonDrawable("contact__btn_twitter");
            if (img != null && !StringUtils.IsNullOrEmpty(station.twitterUrl)) {
                btn_twitter.setImageDrawable(img);
                btn_twitter.setVisibility(View.VISIBLE);
            } else {
                btn_twitter.setVisibility(View.GONE);
            }
        }

        if (btn_email != null) {
            img = mainActivity.themesManager.getButtonDrawable("contact__btn_email");
            if (img != null && !StringUtils.IsNullOrEmpty(station.email)) {
                btn_email.setImageDrawable(img);
                btn_email.setVisibility(View.VISIBLE);
            } else {
                btn_email.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Superclass handling runs first. Buttons are then matched by identity, so a null button
        // field never matches the clicked view.
        super.onClick(v);

        if (v == btn_call) {
            doCallStation();
        } else if (v == btn_website) {
            doShowWebsite();
        } else if (v == btn_email) {
            doEmail();
        } else if (v == btn_sms) {
            doSMSStation();
        } else if (v == btn_twitter) {
            doShowTwitter();
        }else if (v == btn_facebook) {
            doShowFacebook();
        }
    }

    private void doCallStation() {
        // A false result from launchDialActivity leads to the number being shown in a dialog
        // instead.
        if (!IntentSupport.launchDialActivity(station.tel, mainActivity)) {
            ShowAddressDialog("Call", station.tel, mainActivity);
        }
    }

    private void doSMSStation() {
        // Same fallback as calling: the SMS address goes to the dialog when no SMS activity is
        // launched.
        if (!IntentSupport.launchSMSActivity(station.sms, mainActivity)) {
            ShowAddressDialog("SMS", station.sms,mainActivity);
        }
    }

    private void doShowWebsite() {
        // Website, Facebook and Twitter links have no dialog fallback; the result of
        // launchActivityFromUrl is ignored.
        IntentSupport.launchActivityFromUrl(station.websiteUrl, mainActivity);
    }

    private void doEmail() {
        if (!IntentSupport.launchEmailActivity(station.email, mainActivity)) {
                ShowAddressDialog("Email", station.email, mainActivity);
        }
    }

    private void doShowFacebook() {
        IntentSupport.launchActivityFromUrl(station.facebookUrl, mainActivity);
    }

    private void doShowTwitter() {
        IntentSupport.launchActivityFromUrl(station.twitterUrl, mainActivity);
    }

    /**
     * Builds a one-button information dialog from string resources, filling the {STATION}, {TYPE}
     * and {ADDRESS} placeholders. For example, type "Call" and address "555" replace {TYPE} and
     * {ADDRESS} in the message text.
     */
    public static void ShowAddressDialog(String type, String address, Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String title = context.getString(RadioactiveApp.shared.getStringIdForName("Stations__contactDlg_title"));
        // The station named here is the preferences' default station, not a controller's station.
        // With no default station the title gets an empty name while the message gets "us".
        alertDialog.setTitle(title.replace("{STATION}", (RadioactivePrefs.shared().defaultStation == null) ? "" : RadioactivePrefs.shared().defaultStation.name));

        String msg = context.getString(RadioactiveApp.shared.getStringIdForName("Stations__contactDlg_msg"));
        // Replacements run in the order STATION, TYPE, ADDRESS, so a station name that itself
        // contains "{TYPE}" or "{ADDRESS}" would be replaced by the later steps.
        alertDialog.setMessage(
                msg.replace("{STATION}", (RadioactivePrefs.shared().defaultStation == null) ? "us" : RadioactivePrefs.shared().defaultStation.name).
                replace("{TYPE}", type).
                replace("{ADDRESS}", address));

        alertDialog.setButton(
                context.getString(RadioactiveApp.shared.getStringIdForName("Common__btn_ok")),
                new DialogInterface.OnClickListener() {
                    // The listener is empty; the dialog closes on its own when the button is
                    // pressed.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.setIcon(RadioactiveApp.shared.getDrawableForName("common__icon"));
        alertDialog.show();
    }
}
