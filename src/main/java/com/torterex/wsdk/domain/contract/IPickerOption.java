package com.torterex.wsdk.domain.contract;

/**
 * Representation of a picker option; used to define the property that is selected from a list of available
 * properties (e.g., resolution, framerate, mode, etc).
 */
public interface IPickerOption
{
}
