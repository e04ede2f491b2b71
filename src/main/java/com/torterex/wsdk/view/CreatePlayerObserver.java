/*
 * Runs when "preview_needs_new_player" completes. It queues the window's create-player task on the
 * player executor and adds the subject again as pending, so a later completion requests another
 * player.
 */
package com.torterex.wsdk.view;

import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;

class CreatePlayerObserver implements ICompletable {
    PreviewWindow window;

    CreatePlayerObserver(PreviewWindow window) {
        this.window = window;
    }

    @Override
    public void onComplete() {
        Log.debug(MultiSubjectObservable.TAG, "preview_ CREATE PLAYER");
        window.playerExecutor.submit(window.createPlayerTask);
        window.playerEvents.addSubject("preview_needs_new_player");
    }
}
