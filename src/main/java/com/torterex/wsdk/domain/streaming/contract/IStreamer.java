package com.torterex.wsdk.domain.streaming.contract;

/**
 * Player controls. NO_OP ignores every call, so it can stand in wherever no player is attached.
 */
public interface IStreamer {
    /**
     * null object. eats things.
     */
    IStreamer NO_OP = new IStreamer() {
        @Override
        public void reset() {}

        @Override
        public void setStrategy(final int strategy) {}

        @Override
        public void setGuid(final String guid) {}
    };

    /**
     * resets the player
     */
    void reset();

    /**
     * sets the strategy
     *
     * @param strategy
     *            the strategy constant
     */
    void setStrategy(int strategy);

    /**
     * sets the GUID of the player.
     *
     * @param guid
     *            the new GUID
     */
    void setGuid(String guid);
}
