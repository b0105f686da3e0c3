/*
 * Gate for TV playback actions. A paid channel starts live or catch-up playback through the main
 * activity. An unpaid channel instead sends the user to the contact message, the packages screen
 * or the login screen, depending on login state. Subclasses pass in the channel and program and
 * call playChannel or playCatchup.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.text.TextUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.Strings;

@EFragment
public class TvBaseFragment extends BaseFragment {
    @Bean protected MmLoginManager loginManagerFromBaseClass;
    @Bean protected Strings tvBaseFragmentStrings;

    protected void playChannel(Epg channel, EpgProgram epg) {
        if (channel.isPaid()) {
            String programTitle = tvBaseFragmentStrings.timeRangeAndTitle(epg);
            // When the program yields no time range and title text, the generic no-program string
            // becomes the title shown with live playback.
            if (TextUtils.isEmpty(programTitle)) {
                programTitle = tvBaseFragmentStrings.get(R.string.no_program);
            }

            getMainActivity().playLive(channel.getId(), programTitle, channel.getLogo());
        } else {
            // While login state is still loading, the tap is dropped, so neither the contact
            // message nor the login screen appears until the state is known.
            if (loginManagerFromBaseClass.isLoading()) {
                return;
            }

            if (loginManagerFromBaseClass.isLoggedIn()) {
                getMainActivity().showContactMessage();
            } else {
                getMainActivity().showLogIn();
            }
        }
    }

    /**
     * Unlike playChannel, this path has no loading check, and it sends logged-in users to packages
     * rather than to the contact message.
     */
    protected void playCatchup(Epg channel, EpgProgram program) {
        if (channel.isPaid()) {
            getMainActivity().playCathup(program.getRecordingEventId(), tvBaseFragmentStrings.timeRangeAndTitle(program), channel.getLogo());
        } else {
            if (loginManagerFromBaseClass.isLoggedIn()) {
                getMainActivity().showPackages();
            } else {
                getMainActivity().showLogIn();
            }
        }
    }
}
