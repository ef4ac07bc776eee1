package me.twig.twigme.helpers;

/**
 * Per-request options of TwigmeAPI, handed back in its CallResult.
 */
public class APILocalHelper {
    private boolean setOfflineConnectionTimeOut = false;
    private boolean showToastMessage = true;
    private long uniqueId = -1;

    public boolean isSetOfflineConnectionTimeOut() {
        return setOfflineConnectionTimeOut;
    }

    /**
     * true asks for the longer time-out of offline sync.
     */
    public void setSetOfflineConnectionTimeOut(boolean setOfflineConnectionTimeOut) {
        this.setOfflineConnectionTimeOut = setOfflineConnectionTimeOut;
    }

    public boolean isShowToastMessage() {
        return showToastMessage;
    }

    /**
     * false keeps a failure quiet.
     */
    public void setShowToastMessage(boolean showToastMessage) {
        this.showToastMessage = showToastMessage;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }
}
