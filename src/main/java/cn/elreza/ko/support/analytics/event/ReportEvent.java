/*
 * Collects the parameters of one analytics event. Every put writes the pair into a KORequest aimed
 * at the own stat server. Only pairs flagged for Umeng are also copied into mProperties, so the
 * two sets can differ. Reporter.onEvent reads both views of the event.
 */
package cn.elreza.ko.support.analytics.event;

import cn.elreza.ko.net.KORequest;

import java.util.HashMap;
import java.util.Map;

public class ReportEvent {

    /**
     * Holds the subset of parameters meant for Umeng, filled only by put with pSendToUmeng true.
     */
    private Map<String, String> mProperties;

    /**
     * Stays 0 until setEventID is called, and Reporter.onEvent skips any event whose ID is not
     * above 0.
     */
    private int mEventID;

    private String mEventName;

    private KORequest mRequest;

    public ReportEvent(String pHost, String pPrefix, String pRelativeURL) {
        mProperties = new HashMap<String, String>();
        mRequest = new KORequest(pHost, pPrefix, pRelativeURL);
    }

    public int getEventID() {
        return mEventID;
    }

    public void setEventID(int pEventID) {
        mEventID = pEventID;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String pEventName) {
        mEventName = pEventName;
    }

    public KORequest getRequest() {
        return mRequest;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller show up in what is sent.
     */
    public Map<String, String> getProperties() {
        return mProperties;
    }

    /**
     * The flag defaults to false, so the value goes only to the request, not to Umeng.
     */
    public void put(String pKey, String pValue){
        put(pKey,pValue,false);
    }

    /**
     * 存储参数
     * @param pKey key
     * @param pValue value
     * @param pSendToUmeng 是否将参数用于发送到umeng
     */
    public void put(String pKey, String pValue, boolean pSendToUmeng){
        if(pSendToUmeng){
            mProperties.put(pKey, pValue);
        }
        mRequest.put(pKey, pValue);
    }
}
