/*
 * Runs a chain of yes/no dialogs for a session: a player who likes the game is asked to rate it,
 * and one who does not is offered a feedback conversation through Support.showConversation. Each
 * follow-up dialog is built inside the previous button's handler, so it appears only after that
 * answer. Nothing is shown unless an activity and a non-empty session id are given.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.helpshift.support.Support;

import de.welsatra.leitstellenspiel.v2.SDKs.ServerTracker;

public class AlertService {

    /**
     * The private constructor means no instances are created; all use is static.
     */
    private AlertService() { }

    public static void startRatingSequence(final Activity activity, final String sessionId) {
        // A null or empty session id skips the whole sequence, since the rate loop removal needs
        // it.
        if (activity != null && sessionId != null && !sessionId.isEmpty()){
            new AlertDialog.Builder(activity)
                .setMessage(R.string.likeGameQuestionPopup)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(activity)
                        .setMessage(R.string.rateGameQuestionPopup)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogLike, int whichLike) {
                            // The session is removed from the rate loop first, and the market page
                            // opens only when the completion handler runs.
                            ServerTracker.removeFromRateLoop(activity, sessionId, new CompletionHandler() {
                                @Override
                                public void handle() {
                                    MarketService.openMarketPage(activity);
                                }
                            });
                        }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogLike, int whichLike) {
                            // Don't care, close dialog
                        }
                        })
                        .show();
                }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(activity)
                        .setMessage(R.string.giveFeedbackGameQuestionPopup)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogFeedback, int whichFeedback) {
                            // The feedback conversation opens on the same activity that showed the
                            // dialogs.
                            Support.showConversation(activity);
                        }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogFeedback, int whichFeedback) {
                            // Don't care, close dialog
                        }
                        })
                        .show();
                }
                })
                .show();
        }
    }

}
