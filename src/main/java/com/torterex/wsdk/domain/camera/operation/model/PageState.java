/*
 * An empty class holding an empty nested Builder; neither declares any members.
 */
package com.torterex.wsdk.domain.camera.operation.model;

public class PageState
{
    public static class Builder
    {
    }
}
