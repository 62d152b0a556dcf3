/*
 * Builds the help and troubleshooting screen. It is a scrolling panel of localized help and
 * contact text with tappable links, the app version, and one button that uploads the local
 * diagnostic log. Pressing the button runs a chain wired in onCreate. First confirmDiagnoseSend
 * shows a confirmation pop-up and routes its answer to handlePopUpClick. Then sendDiagnose uploads
 * the log file through BackendService, deleteSentLogs removes the log only after a non-error
 * result, and showSendResult clears the button's busy state and shows a message.
 */
package de.elbetec.gg.settings;

import helpers.LogUtils;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;

import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.diverse.ButtonGroup;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.utils.ui.GGUtils;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.LinkMovementMethod;
import de.elbetec.libs.utils.Utils;

import f2.b_2;
import f2.c;

import n2.m_2;
import n2.n_2;
import n2.z_2;

import t2.e_2;

import java.io.File;

public class TroubleshootController extends RootController {

    private static String TAG = TroubleshootController.class.getSimpleName();

    public TroubleshootController() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigator.titleBar.setTitle(CommonUtils.i18n("mp_help"));

        // Sections appear on screen in the order they are appended to sv.panel, and the 17dp
        // padding surrounds the whole list.
        ScrollViewWithPanel sv = new ScrollViewWithPanel(this);
        navigator.content.appendChild(sv);
        sv.panel.setPadding(YogaEdge.ALL,LayoutUtils.dp(17));

        YTextView title = new YTextView(this);
        title.setText(CommonUtils.i18n("important"));
        title.applyStyles("label.bold");
        title.setMargin(YogaEdge.TOP,LayoutUtils.dp(16));
        title.setMargin(YogaEdge.BOTTOM,LayoutUtils.dp(8));


        YTextView textView = new YTextView(this);
        textView.applyStyles("label");
        textView.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(4));

        sv.panel.appendChild(textView);
        // Links from the HTML body and those added by Linkify below are drawn in this colour, and
        // they react to taps only because the movement method is set on the text view.
        textView.getTextView().setLinkTextColor(Color.parseColor("#ABC900"));
        textView.setText(Utils.htmlToSpanned(CommonUtils.i18n("important_body")));
        // One LinkMovementMethod instance is created here and reused for the unsolved-problem text
        // further down, so both text views share its transparent flag.
        LinkMovementMethod linkMovementMethod = LinkMovementMethod.newInstance();
        linkMovementMethod.transparent = true;
        textView.getTextView().setMovementMethod(linkMovementMethod);
        // Linkify runs after setText so it scans the final text, and Linkify.ALL also turns plain
        // web addresses, e-mail addresses and phone numbers into links.
        Linkify.addLinks(textView.getTextView(), Linkify.ALL);

        YTextView linkLbl = new YTextView(this);
        linkLbl.setText(CommonUtils.i18n("official_website"));
        linkLbl.applyStyles("label.green");

        // Tapping opens the localized app_server_url through GGUtils. The handler is static and
        // takes its Context from the tapped view.
        linkLbl.view.setOnClickListener(TroubleshootController::openWebsiteClick);

        YTextView secondTitle = new YTextView(this);
        secondTitle.setText(CommonUtils.i18n("instruction_label"));
        secondTitle.applyStyles("label.bold");
        secondTitle.setMargin(YogaEdge.TOP,LayoutUtils.dp(16));
        secondTitle.setMargin(YogaEdge.BOTTOM,LayoutUtils.dp(4));
        sv.panel.appendChild(secondTitle);

        YTextView text = new YTextView(this);
        text.setText(CommonUtils.i18n("instruction_body"));
        text.applyStyles("label");
        text.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(8));
        sv.panel.appendChild(text);

        YTextView contactTitle = new YTextView(this);
        contactTitle.setText(CommonUtils.i18n("contact_label"));
        contactTitle.applyStyles("label.bold");
        contactTitle.setMargin(YogaEdge.TOP,LayoutUtils.dp(16));
        contactTitle.setMargin(YogaEdge.BOTTOM,LayoutUtils.dp(4));
        sv.panel.appendChild(contactTitle);

        YTextView unsolvedProblemText = new YTextView(this);
        unsolvedProblemText.applyStyles("label");
        unsolvedProblemText.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(16));

        sv.panel.appendChild(unsolvedProblemText);
        unsolvedProblemText.getTextView().setLinkTextColor(Color.parseColor("#ABC900"));
        unsolvedProblemText.setText(Utils.htmlToSpanned(CommonUtils.i18n("unsolved_problem_text")));
        // This reassigns the flag on the shared instance created above, so both text views see the
        // same value.
        linkMovementMethod.transparent = true;
        unsolvedProblemText.getTextView().setMovementMethod(linkMovementMethod);
        Linkify.addLinks(unsolvedProblemText.getTextView(), Linkify.ALL);

        YTextView version = new YTextView(this);
        version.applyStyles("label");
        // The localized prefix is joined directly to the fixed build string, so any separating
        // space must come from the translation.
        version.setText(CommonUtils.i18n("your_app_version_text")+"1.0.4298");
        version.setMargin(YogaEdge.BOTTOM,LayoutUtils.dp(16));
        sv.panel.appendChild(version);

        YLayout buttons = new ButtonGroup();
        sv.panel.appendChild(buttons);


        GreenButton sendLogButton = new GreenButton(this,"button.green");
        sendLogButton.setCaption(CommonUtils.i18n("send_error_diagnose"));
        buttons.appendChild(sendLogButton);

        // onClickWithBusyCheck starts the chain. The first .c step opens the confirmation pop-up
        // for the pressed button, and the second hands the confirmed button to sendDiagnose, whose
        // RxParcel feeds the two stages below.
        b_2 diagnoseResults = sendLogButton.onClickWithBusyCheck()
                .o(e_2.b)
                .c(click -> confirmDiagnoseSend( this,(YButton) click))
                .i(e_2.b)
                .c(confirmed -> sendDiagnose((YButton) confirmed));
        // delete the sent log file, then report the result on the main thread
        z_2 mainThreadResults = new m_2(diagnoseResults, rxParcel -> deleteSentLogs((RxParcel) rxParcel), k2.b_2.d)
                .i(e2.c.a());
        // The last stage calls showSendResult with this controller and button, so a message
        // appears for success and error parcels alike and the button stops being busy.
        new m_2(mainThreadResults, rxParcel -> showSendResult(this,sendLogButton,(RxParcel)rxParcel), k2.b_2.d).j();


    }

    private static void openWebsiteClick(View v){
        Context context = v.getContext();
        GGUtils.openWebsite(context,CommonUtils.i18n("app_server_url"));
    }

    /**
     * Shows a confirm pop-up with an empty title and the localized warning, then passes each click
     * type from the pop-up's subject to handlePopUpClick. The controller is passed explicitly
     * because this method is static.
     */
    private static c confirmDiagnoseSend(TroubleshootController controller,YButton button){

        PopUp pu = PopUp.confirm("",CommonUtils.i18n("diagnose_send_warning"));
        controller.navigator.showPopUp(pu);
        return pu.subject
                .c(clickType -> handlePopUpClick(controller,button,(PopUp.ClickType) clickType));


    }


    /**
     * On ok, a busy pop-up with the localized sending text replaces the confirmation and b_2.g is
     * built from the button. Any other click type closes the pop-up, clears the button's busy flag
     * and returns n_2.h.
     */
    public static c handlePopUpClick(TroubleshootController controller,YButton button,PopUp.ClickType clickType){
        if(clickType == PopUp.ClickType.ok){
            controller.navigator.showPopUp(PopUp.busy("",CommonUtils.i18n("diagnose_sending")));
            return b_2.g(button);
        } else {
            controller.navigator.closePopUp();
            button.setBusy(false);
            return n_2.h;

        }
    }

    // Uploads the local debug log, or emits an error parcel if there is none
    private static c sendDiagnose(YButton button) {

            // The path uses LogService.logFilename inside the application's files directory, so
            // this lookup and LogService must agree on the name.
            File logFile = new File(CommonUtils.getApplicationUsingReflection().getApplicationContext().getFilesDir(),LogService.logFilename);

            // The same parcel is either returned as an error below or handed to sendLogs together
            // with the file.
            RxParcel bundle = new RxParcel("send_diagnose");

            // A missing file returns early with type ERROR and message no_diagnose_file. In that
            // case deleteSentLogs skips deletion and showSendResult displays that message key.
            if(!logFile.exists()){
                bundle.type = RxParcel.Type.ERROR;
                bundle.message = "no_diagnose_file";
                return b_2.g(bundle);
            }

        return Registry.getInstance().resolve(BackendService.class).sendLogs(logFile, bundle);



    }

    /**
     * The busy state is cleared first, so the button is usable again whatever the outcome. An
     * ERROR parcel shows its own message as the key, for example no_diagnose_file, and any other
     * type shows send_diagnose_success.
     */
    public static void showSendResult(TroubleshootController controller, GreenButton button, RxParcel p) {
        button.setBusy(false);

        if(p.type == RxParcel.Type.ERROR){
            LogUtils.showMessage(p.message,"",controller.navigator);
        } else {
            LogUtils.showMessage("send_diagnose_success","",controller.navigator);
        }
    }


    /**
     * Only a parcel that is not ERROR deletes the log through LogService, so a failed or missing
     * upload keeps the file for another attempt. This runs before showSendResult in the chain
     * built in onCreate.
     */
    private static void deleteSentLogs(RxParcel p){
        if(p.type != RxParcel.Type.ERROR){
            LogService ls = Registry.getInstance().resolve(LogService.class);
            ls.deleteLogFile();
        }
    }



}
