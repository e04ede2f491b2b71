/*
 * Lists camera modes, each tied at construction to one ModeGroup that getGroup returns, grouping
 * related modes. For example, Burst, TimeLapse and NightLapse all report Multishot. Unknown,
 * SelfTimer and DualHero report None, and no mode reports Broadcast.
 */
package com.torterex.wsdk.domain.camera.constants;

public enum CameraModes {

    Unknown(ModeGroup.None),
    Video(ModeGroup.Video),
    VideoPlusPhoto(ModeGroup.Video),
    VideoTimeLapse(ModeGroup.Video),
    Looping(ModeGroup.Video),
    Photo(ModeGroup.Photo),
    ContinuousShot(ModeGroup.Photo),
    Night(ModeGroup.Photo),
    Burst(ModeGroup.Multishot),
    TimeLapse(ModeGroup.Multishot),
    NightLapse(ModeGroup.Multishot),
    SelfTimer(ModeGroup.None),
    @Deprecated
    DualHero(ModeGroup.None), //Deprecated
    Settings(ModeGroup.Setup),
    Playback(ModeGroup.Playback);

    public enum ModeGroup {
        None,
        Video,
        Photo,
        Multishot,
        Broadcast,
        Playback,
        Setup
    }

    private final ModeGroup group;

    CameraModes(ModeGroup g) {
        this.group = g;
    }

    public ModeGroup getGroup() {
        return this.group;
    }
}
