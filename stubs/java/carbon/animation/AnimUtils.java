/* Stand-in for Carbon's carbon.animation.AnimUtils (Carbon is not served by any registry):
 * only the Style enum, with the one constant the app passes to setInAnimation/setOutAnimation. */
package carbon.animation;

public class AnimUtils {

    /** How a Carbon view animates when it is shown or hidden; the app only ever asks for none. */
    public enum Style {
        None
    }
}
