/*
 * Base reward callbacks that only log the event name and ignore the network id. The AdMob adapter
 * calls onShow, onFailed and onDismissed from full-screen events, and onReward once a reward is
 * earned.
 */
package ads.adapter;

import logging.Logger;

public class RewardListener {
    private static Logger logger = Logger.getLogger(RewardListener.class);

    public void onShow(int networkId){
        logger.info("onShow");
    }

    public void onFailed(int networkId){
        logger.info("onFailed");
    }

    public void onDismissed(int networkId){
        logger.info("onDismissed");
    }

    public void onReward(int networkId){
        logger.info("onReward");
    }
    
}
