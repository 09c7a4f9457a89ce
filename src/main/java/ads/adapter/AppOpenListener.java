/*
 * Base app open callbacks that only log the event name; the network id the adapters pass in is
 * ignored here.
 */
package ads.adapter;

import logging.Logger;

public class AppOpenListener {
    private static Logger logger = Logger.getLogger(AppOpenListener.class);

    public void onShow(int networkId){
        logger.info("onShow");
    }

    public void onFailed(int networkId){
        logger.info("onFailed");
    }

    public void onDismissed(int networkId){
        logger.info("onDismissed");
    }
}
