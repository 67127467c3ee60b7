/*
 * Shows a list of in-app messages one at a time, either as a web page or as scrolling text. The
 * list comes from the arguments, and currentIndex and currentMessage track the message shown. The
 * previous and next buttons move both of them. showCurrentMessage renders the message and confirms
 * it to the in-app message config, and a content-update event for the shown message renders it
 * again.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;

public class InAppMessageDialog extends BaseDialog implements EventListener {

    private WebView messageWebView;
    private TextView messageText;

    /**
     * Stays null when the arguments lack the list, and then nothing is shown.
     */
    private ArrayList<InappMessage> messages = null;
    private int currentIndex;
    private InappMessage currentMessage = null;

    // Foot toolbar
    private ImageButton previousButton;
    private ImageButton nextButton;
    private TextView pageCounter;

    /**
     * Moves one step only when the target index exists. For example, next on the last of three
     * messages (index 2) checks 3, fails and leaves the view unchanged. Clicks from any other view
     * are ignored.
     */
    private final View.OnClickListener navigationListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == previousButton) {
                // prev msg if any

                if (isValidIndex(currentIndex - 1)) {
                    --currentIndex;
                    currentMessage = messages.get(currentIndex);
                }
                else {
                    return;
                }
            } else if (v == nextButton) {
                // next msg, if any

                if (isValidIndex(currentIndex + 1)) {
                    ++currentIndex;
                    currentMessage = messages.get(currentIndex);
                }
                else {
                    return;
                }
            } else {
                return;
            }


            showCurrentMessage();
        }
    };

    boolean isValidIndex(int index){
        return messages != null && index >= 0 && index < messages.size();
    }

    /**
     * Rendering failures are swallowed. Each successful render confirms the message again,
     * including after paging back to it or after a content update.
     */
    private void showCurrentMessage() {

        if(currentMessage ==null){
            return;
        }

        // The counter view is looked up only when there is more than one message, so it is written
        // only then. For example, index 1 of 3 shows "2 / 3".
        if(messages.size()>1){

            pageCounter.setText((currentIndex+1)+" / "+messages.size());
        }

        final String msgType = currentMessage.getType();

        if(msgType.equals("HTML")){

            this.messageText.setVisibility(View.INVISIBLE);
            this.messageWebView.setVisibility(View.VISIBLE);

            try{
                String uri = currentMessage.getIndexUrl();
                if(uri == null) {
                    // Without an index URL, the message text itself is loaded as the URL.
                    uri = currentMessage.getText();
                }

                this.messageWebView.loadUrl(uri);

                markCurrentMessageShown();
            }
            catch (Exception e){

            }

        }
        else {

            try{
                // Any type other than "HTML" is shown as plain text in the scrolling TextView.
                this.messageText.setVisibility(View.VISIBLE);
                this.messageWebView.setVisibility(View.INVISIBLE);
                this.messageText.setText(currentMessage.getText());

                markCurrentMessageShown();
            }
            catch (Exception e){

            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            messages = arguments.getParcelableArrayList("pendingMessages");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(layoutResId, container, false);

        View topBar = view.findViewById(R.id.InAppMsgToolbarLayout);

        closeButton = view.findViewById(R.id.InAppMsg_CloseButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(closeClickListener);
        }

        this.messageWebView = (WebView) view.findViewById(R.id.InAppMsgWebView);
        this.messageWebView.setVisibility(View.INVISIBLE);
        this.messageWebView.setTag(this);
        this.messageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.messageWebView.getSettings().setAllowFileAccess(true);
        if (this.openInExternalBrowser == true) {
            this.messageWebView.setWebViewClient(new ExternalBrowserClient());
        }
        else {
            InappBrowserActivity.attachLinkClient(this.messageWebView, null, true);
        }

        this.messageText = (TextView) view.findViewById(R.id.InAppMsgTextView);
        messageText.setVisibility(View.INVISIBLE);
        messageText.setMovementMethod(new ScrollingMovementMethod());

        // navigation toolbar is only wired up when there is more than one message
        if(this.messages != null && this.messages.size() > 1) {
            this.previousButton = (ImageButton) view.findViewById(R.id.InAppMsgToolbarBtnLeft);
            if(this.previousButton != null) {
                this.previousButton.setOnClickListener(navigationListener);
            }

            this.nextButton = (ImageButton) view.findViewById(R.id.InAppMsgToolbarBtnRight);
            if(this.nextButton != null) {
                this.nextButton.setOnClickListener(navigationListener);
            }

            this.pageCounter = (TextView) view.findViewById(R.id.InAppMsgToolbarCountTxt);
        }

        // Starts at the first message each time the view is created.
        this.currentIndex=0;
        if(this.messages != null && this.messages.size() > 0) {
            this.currentMessage=this.messages.get(currentIndex);
            this.showCurrentMessage();
        }

        return view;
    }

    @Override
    public boolean onEvent(String eventName, Object eventData) {


        // Events that arrive after the fragment is detached or while it is being removed are left
        // unhandled.
        if (!isAdded() || isRemoving()) return false;

        if (eventName!=null && eventName.equalsIgnoreCase("evInappMessageContentUpdated")) {
            final InappMessage updatedMessage = (InappMessage) eventData;

            // equals decides whether the update concerns the shown message; updates for other
            // messages leave the view alone.
            if(updatedMessage.equals(this.currentMessage)){
                this.showCurrentMessage();
            }

        }


        return true;
    }

    @Override
    public boolean interceptBack()
    {
        // Only the web view keeps history, so in text mode the back press is always passed on.
        if (this.messageWebView.getVisibility() == View.VISIBLE && this.messageWebView.canGoBack()) {
            this.messageWebView.goBack();
            return true;
        }

        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on each resume, so content updates reach the dialog only once it
        // has resumed.
        EventPoster.register("evInappMessageContentUpdated", this);
    }

    /**
     * Confirms the shown message through the current app state's in-app message config.
     */
    protected void markCurrentMessageShown() {

        App.getInstance().getCurrentAppState().getConfig().getInAppMsgConfig().confirm(this.currentMessage);
    }


}
