/*
 * Lists what to do once content has loaded: play it or play its trailer.
 */
package pl.prilatro.obvolor.portal.utils;

public enum AfterLoadAction {
    Play,
    PlayTrailer,
}
