/*
 * A contract for objects that report whether they can handle a named command, execute it to a
 * result, and release resources through finish.
 */
package com.torterex.wsdk.domain.camera.sender;

import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;

public interface ICameraCommandSender {

    /**
     * A null-object sender: it refuses every command and returns FAILURE from execute without
     * running anything, and its finish does nothing.
     */
    ICameraCommandSender NO_OP = new ICameraCommandSender() {
        @Override
        public <T> CameraCommandResult<T> execute(ICameraCommand<T> command) {
            return CameraCommandResult.FAILURE;
        }

        @Override
        public boolean canHandle(String command) {
            return false;
        }

        @Override
        public void finish() {

        }
    };

    <T> CameraCommandResult<T> execute(ICameraCommand<T> command);

    boolean canHandle(String command);

    void finish();
}
