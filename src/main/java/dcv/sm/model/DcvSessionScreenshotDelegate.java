/*
 * Wraps a DcvSessionScreenshot and forwards every overridden accessor to it, so reads and writes
 * act on the wrapped object rather than on inherited state. The only behaviour of its own is
 * toString, which masks the possibly large image data before printing. Wrapping is a one-way step:
 * the with* methods hand back the delegate's result, not the wrapper.
 */
package dcv.sm.model;

import com.google.common.base.Preconditions;

import dcv.sm.js2p.DcvSessionScreenshot;
import dcv.sm.js2p.DcvSessionScreenshotBrokerReservedProperties;

import java.util.Map;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok's equals also calls the superclass equals, and that compares inherited state; the
 * accessors overridden here never write that state, because they all go to mDelegate.
 */
@EqualsAndHashCode(callSuper = true)
public class DcvSessionScreenshotDelegate extends DcvSessionScreenshot {

    /**
     * Final and set once in the constructor; every call made through this wrapper lands on this
     * instance.
     */
    private final DcvSessionScreenshot mDelegate;

    /**
     * Throws IllegalArgumentException on null, so every forwarding method can dereference
     * mDelegate without a check.
     */
    public DcvSessionScreenshotDelegate(DcvSessionScreenshot delegate) {
        Preconditions.checkArgument(
            delegate != null,
            "delegate is null."
        );

        this.mDelegate = delegate;
    }

    // ---- overriding Object.toString to hide Screenshot image

    @Override
    public String toString() {
        // Builds on the delegate's own text. If the image data is "QUJD" and appears in it, each
        // occurrence becomes ".", giving something like
        // "...DcvSessionScreenshotDelegate@1b6d3586[...imageData=.,...]".
        String result = mDelegate.toString();

        // Guards the replace: String.replace throws on a null target, and an empty target would
        // insert "." between every character of the text.
        if (StringUtils.isNotBlank(mDelegate.getImageData())) {
            result = result.replace(mDelegate.getImageData(), ".");
        }

        return DcvSessionScreenshotDelegate.class.getName()
            + "@" + Integer.toHexString(System.identityHashCode(this))
            + "[" + result + "]";
    }

    // ---- delegated to mDelegate ----

    @Override
    public String getSessionId() { return mDelegate.getSessionId(); }

    @Override
    public void setSessionId(String sessionId) { this.mDelegate.setSessionId(sessionId); }

    @Override
    public DcvSessionScreenshot withSessionId(String sessionId) {
        // Returns the delegate's result rather than this wrapper; a caller that needs the masked
        // toString must keep its reference to the wrapper.
        return this.mDelegate.withSessionId(sessionId);
    }

    @Override
    public String getImageData() {
        return this.mDelegate.getImageData();
    }

    @Override
    public void setImageData(String imageData) {
        this.mDelegate.setImageData(imageData);
    }

    @Override
    public DcvSessionScreenshot withImageData(String imageData) {
        return this.mDelegate.withImageData(imageData);
    }

    @Override
    public ImageFormat getImageFormat() {
        return this.mDelegate.getImageFormat();
    }

    @Override
    public void setImageFormat(ImageFormat imageFormat) {
        this.mDelegate.setImageFormat(imageFormat);
    }

    @Override
    public DcvSessionScreenshot withImageFormat(ImageFormat imageFormat) {
        return this.mDelegate.withImageFormat(imageFormat);
    }

    @Override
    public String getCreationTime() {
        return this.mDelegate.getCreationTime();
    }

    @Override
    public void setCreationTime(String creationTime) {
        this.mDelegate.setCreationTime(creationTime);
    }

    @Override
    public DcvSessionScreenshot withCreationTime(String creationTime) {
        return this.mDelegate.withCreationTime(creationTime);
    }

    @Override
    public DcvSessionScreenshotBrokerReservedProperties getBrokerReservedProperties() {
        return this.mDelegate.getBrokerReservedProperties();
    }

    @Override
    public void setBrokerReservedProperties(
        DcvSessionScreenshotBrokerReservedProperties brokerReservedProperties
    ) {
        this.mDelegate.setBrokerReservedProperties(brokerReservedProperties);
    }

    @Override
    public DcvSessionScreenshot withBrokerReservedProperties(
        DcvSessionScreenshotBrokerReservedProperties brokerReservedProperties
    ) {
        return this.mDelegate.withBrokerReservedProperties(brokerReservedProperties);
    }

    @Override
    public Map<String, Object> getAdditionalProperties() {
        // Hands back whatever map the delegate returns, so any change to it follows the delegate's
        // own rules.
        return this.mDelegate.getAdditionalProperties();
    }

    @Override
    public void setAdditionalProperty(String name, Object value) {
        this.mDelegate.setAdditionalProperty(name, value);
    }

    @Override
    public DcvSessionScreenshot withAdditionalProperty(String name, Object value) {
        return this.mDelegate.withAdditionalProperty(name, value);
    }

}
