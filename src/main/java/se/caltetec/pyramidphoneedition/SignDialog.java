/*
 * Shows a full-screen signing pad with a name, a date and a label, then turns the drawn signature
 * into an SVG image and hands it to the host activity. The caller sets the public fields name,
 * date and signature before the view is built. When the send button is pressed, adjustSVG resizes
 * the pad's SVG, adds the name, the date and a baseline, and serialises it with
 * convertDocumentToString. The result is Base64-encoded, stored on the WebViewActivity and passed
 * to its main fragment. While the dialog is started the activity is locked to landscape, and
 * destroying the dialog hands orientation back to the sensor.
 */
package se.caltetec.pyramidphoneedition;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The host must be a WebViewActivity, because sending casts getActivity() to it.
 */
public class SignDialog extends DialogFragment implements View.OnClickListener, SignaturePad.OnSignedListener {
    private Button tvCancel;
    private TextView tvDelete;
    private Button btnSendOrder;
    private SignaturePad signaturePad;
    private View guideLine;
    private Dialog dialog;
    /**
     * Public so the caller can fill it before showing; only read when the view is built, so later
     * changes are not displayed.
     */
    public String signature;
    public String date;
    /**
     * Also written into the SVG next to the signature.
     */
    public String name;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sign, container, false);
        tvCancel = view.findViewById(R.id.tvCancelSignature);
        tvCancel.setOnClickListener(this);
        tvDelete=view.findViewById(R.id.tvDeleteSignature);
        tvDelete.setOnClickListener(this);
        btnSendOrder=view.findViewById(R.id.sendOrderBtn);
        TextView tvName = view.findViewById(R.id.user_name);
        TextView tvDate = view.findViewById(R.id.date);
        TextView tvSignature = view.findViewById(R.id.textView);
        btnSendOrder.setOnClickListener(this);
        signaturePad = view.findViewById(R.id.signature_pad);
        signaturePad.setOnSignedListener(this);
        guideLine=view.findViewById(R.id.guide_line);
        // The three caller-set fields are copied once here; a null field shows an empty text.
        tvName.setText(name);
        tvDate.setText(date);
        tvSignature.setText(signature);
        return view;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Undoes the landscape lock set in onStart.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because onClick dismisses through it.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onClick(View v) {
        // The three clickable views are told apart by identity.
        if (v == tvCancel)
            dialog.dismiss();
        else if (v==tvDelete)
            signaturePad.clear();
        else if (v==btnSendOrder) {
            String svg=signaturePad.getSignatureSvg();
            // The pad is cleared only after its SVG has been taken, so the drawing is not lost.
            signaturePad.clear();
            String adjustedSVG=adjustSVG(svg);
            // If adjustSVG failed it returned "", so an empty string is encoded and sent.
            String signatureString= Base64.encodeToString(adjustedSVG.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);
            ((WebViewActivity)getActivity()).signature=signatureString;
            ((WebViewActivity)getActivity()).pagerAdapter.getMainFragment().sendSignature(signatureString);
            dialog.dismiss();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Dialog is null when the fragment is used as an embedded view; then neither orientation
        // nor size is changed.
        Dialog dialog = getDialog();
        if (dialog != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Stretches the window to the whole screen so the pad gets the full landscape area.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    @Override
    public void onStartSigning() {

    }
    @Override
    public void onSigned() {

    }
    @Override
    public void onClear() {

    }
    /**
     * Builds a 700 by 350 SVG from the pad's output: name bottom left, date bottom right,
     * signature scaled, grey baseline on top. Any parse or DOM error is caught and the method
     * returns "".
     */
    private String adjustSVG(String svg){
        DocumentBuilderFactory documentBuilderFactory= DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder=null;
        String adjustedSVG="";
        try {
            documentBuilder=documentBuilderFactory.newDocumentBuilder();
            Document doc=documentBuilder.parse(new InputSource(new StringReader(svg)));
            // Assumes the first svg element is the root; its size and viewBox are overwritten with
            // fixed 700 by 350 units.
            Node svgNode=doc.getElementsByTagName("svg").item(0);
            ((Element) svgNode).setAttribute("width", "700");
            ((Element) svgNode).setAttribute("height", "350");
            ((Element) svgNode).setAttribute("viewBox", "0 0 700 350");
            Element elGroup=doc.createElement("g");
            elGroup.setAttribute("font-size",22f+"");
            Element elName=doc.createElement("text");
            elName.setAttribute("x","20");
            elName.setAttribute("y","290");
            elName.setTextContent(name);
            elGroup.appendChild(elName);
            Element dateGroup=doc.createElement("g");
            // text-anchor end makes the date end at x 680, so a long date grows leftwards instead
            // of running off the right edge.
            dateGroup.setAttribute("text-anchor","end");
            elGroup.appendChild(dateGroup);
            Element elDate=doc.createElement("text");
            elDate.setAttribute("x","680");
            elDate.setAttribute("y","290");
            elDate.setTextContent(date);
            dateGroup.appendChild(elDate);
            ViewGroup.MarginLayoutParams layoutParams=(ViewGroup.MarginLayoutParams)signaturePad.getLayoutParams();
            // Inserts the text group before the last child, so the node that was last, taken here
            // as the signature group, stays last and is fetched on the next line.
            svgNode.insertBefore(elGroup,svgNode.getLastChild());
            Element signatureGroup=(Element)svgNode.getLastChild();
            double heightRatio=350./signaturePad.getHeight();
            double widthRatio=700./signaturePad.getWidth();
            // The smaller ratio keeps the signature inside both sides, then it is enlarged by 1.4.
            // Example: pad 1400 by 500 px gives 350/500 = 0.7 and 700/1400 = 0.5, so scale(0.7).
            double resizeRatio=(heightRatio<=widthRatio?heightRatio:widthRatio)*1.4;
            signatureGroup.setAttribute("transform","scale("+resizeRatio+")");
            Element line=doc.createElement("path");
            line.setAttribute("fill","none");
            line.setAttribute("stroke","lightgray");
            line.setAttribute("stroke-width","2");
            line.setAttribute("d","M20.1 227.5H679.9");
            // Appended last, so the line is drawn above everything else.
            svgNode.appendChild(line);
            adjustedSVG=convertDocumentToString(doc);
        }catch (Exception e){
            e.printStackTrace();
        }
        return adjustedSVG;
    }
    /**
     * Serialises the DOM with a default Transformer; returns "" if the transform fails.
     */
    private String convertDocumentToString(Document doc) {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = tf.newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.getBuffer().toString();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return "";
    }
    @Override
    public void onViewCreated(View view,Bundle savedInstance){
        super.onViewCreated(view,savedInstance);
        float screenWidth=getContext().getResources().getDisplayMetrics().widthPixels;
        float screenHeight=getContext().getResources().getDisplayMetrics().heightPixels;
        // Uses the shorter screen side, so the result does not depend on the current orientation.
        float width=screenWidth<screenHeight?screenWidth:screenHeight;
        // Moves the guide line up by a quarter of that side; for a 1080 by 2340 screen, 1080 / 4
        // gives y = -270.
        guideLine.setY((-width)/4f);
    }
}
