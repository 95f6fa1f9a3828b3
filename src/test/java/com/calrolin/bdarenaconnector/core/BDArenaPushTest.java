/*
 * Checks that a push the server refuses comes back to the sender as a failure event carrying the
 * push's identifier, the target auid and the server's error code.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaPushData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.veldanex.schoolworld.StandInTestBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The push connector as the core starts it, against the BDArena server stand-in.
 */
public class BDArenaPushTest extends StandInTestBase {

    @Test
    public void aPushTheServerRefusesIsToldToTheSender() {
        // A device token is registered before the push connector is used.
        registerDevice("device-token-3");
        List<String> heard = new CopyOnWriteArrayList<>();
        BDArenaConnector.getInstance().registerEventsObserver(new BDArenaConnectorAdapter() {
            @Override
            public void arenaPushSendPushToPlayerDidFail(BDArenaPush pushConnector, String pushIdentifier, int targetAuid, BDArenaError error) {
                heard.add(pushIdentifier + " to " + targetAuid + ": " + error.getCode());
            }
        });
        // no player has this auid
        BDArenaConnector.getInstance().getPushConnector().sendPushToPlayer(new BDArenaPushData("push-3", "Riunione domani", null), 999);
        // The identifier set in the push data comes back in the failure, so a sender can tell
        // which push failed.
        waitFor(() -> heard.contains("push-3 to 999: 401"));
    }
}
