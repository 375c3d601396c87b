/*
 * Upgrades policies and the SCE to the 5.2.0PP52 patch level, chaining to UpgradeApiPP51 so that
 * older patch steps run before this one's. A policy's upgrade-version string collects one
 * ";"-prefixed marker per applied patch, and each policy method checks for its own marker first,
 * so running it again does nothing. commonUpgradePolicy adds the new protocols, signatures and
 * flavors and is shared by both policy paths. After it, the default policy gets plain service
 * elements, while every other policy gets elements placed through a buddy protocol or flavor.
 * getDescription reruns commonUpgradePolicy with a null policy in UpgradeUtilities
 * description-only mode to build the patch text.
 */
package com.lorsaza.dpi;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.Notification;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

import org.apache.log4j.Category;

public class UpgradeApiPP52
        implements UpgradeApiInterface {

    /**
     * Used only by upgradePolicy, which logs its failures instead of throwing them.
     */
    private static Category logcat = Category.getInstance(UpgradeApiPP52.class);

    /**
     * Raw version text. getVersion adds the ";" separator for marker checks, while getDescription
     * passes this raw value to UpgradeUtilities.
     */
    public String version = "5.2.0PP52";
    /**
     * The previous patch's upgrader. The policy methods call it before their own steps; upgradeSce
     * calls it after setting this patch's tunables.
     */
    public UpgradeApiPP51 prevUpgradeApi = new UpgradeApiPP51();

    /**
     * Runs the previous patch's default-policy upgrade if needed, then the shared steps, then adds
     * the service elements. Unlike upgradePolicy, any failure fires a notification and throws
     * ApplyException.
     */
    public boolean upgradeDefaultPolicy(Policy defaultPolicy) throws ApplyException {

        // Common upgrade performed only once (for default policy)
        // whenever new patch released.
        boolean rv = true;

        try {
            // The previous upgrade runs only when its marker is missing. Any exception it raises
            // is dropped, and this version's steps still run.
            if (!defaultPolicy.getUpgradeVersion().contains(this.prevUpgradeApi.getVersion()))
                this.prevUpgradeApi.upgradeDefaultPolicy(defaultPolicy);
        } catch (Exception e) {
        }

        String upgradeVersion = defaultPolicy.getUpgradeVersion();
        // Returns early when the marker is already present. For example, a version string already
        // holding ";5.2.0PP52" returns true at once.
        if (upgradeVersion.contains(getVersion())) {
            return rv; // done already
        }

        try {
            // The marker is appended before the shared step runs, so a failure in
            // commonUpgradePolicy still leaves the marker set on this policy object.
            defaultPolicy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
            commonUpgradePolicy(defaultPolicy);

        } catch (Exception e) {
            // commonUpgradePolicy throws only a generic exception, so the detailed text comes from
            // the messages UpgradeUtilities has gathered. Those messages are cleared afterwards so
            // they are not reported again.
            Notification notification = new Notification("Please note the following problems: " +
                    UpgradeUtilities.getErrorMessages(),
                    (byte) 2,
                    (byte) 2, (byte) 0);
            notification.setUserData(defaultPolicy);
            Engage.fireNotification(notification);
            UpgradeUtilities.clearErrorMessages();
            throw new ApplyException("Cannot upgrade Default Policy");


        }
        try {
            // Every call names either a protocol (third argument) or a flavor (fourth argument)
            // that commonUpgradePolicy created, never both. rv is overwritten each time, so only
            // the last call's result is returned. All the adds share one try block, so the first
            // failure skips the rest.
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Audio and Video over HTTP", "Lastfm", null, null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Audio and Video over HTTP", null, "Lastfm_host", null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Audio and Video over HTTP", null, "Lastfm_ref", null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Audio and Video over HTTP", null, "Lastfm_UA", null, 0x0BB9);


            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Social Sites", "Smule", null, null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Social Sites", null, "Smule_host", null, 0x0BB9);


            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Social Sites", "Tapatalk", null, null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Social Sites", null, "Tapatalk_host", null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Social Sites", null, "Tapatalk_UA", null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other File Sharing", "Aptoide", null, null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other File Sharing", null, "Aptoide_host", null, 0x0BB9);

            // Bitcomet gets flavor elements only. Its signature goes into the existing
            // Bittorrent_Bitcomet protocol, which is not added as an element here.
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Non-Encrypted Bittorrent", null, "Bitcomet_host", null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Non-Encrypted Bittorrent", null, "Bitcomet_UA", null, 0x0BB9);

            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Non-Encrypted Bittorrent", null, "Bitcomet_ref", null, 0x0BB9);

            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "PC Gaming", "MT4", null, null, 0x0BB9);


            // These three flavors are deleted and recreated by commonUpgradePolicy just before
            // this point, so the elements refer to the fresh definitions.
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Social Sites", null, "Meetup_referer", null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Social Sites", null, "Yelp PC Browsing", null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElement(defaultPolicy, "Other Internet Video", null, "Popcornflix PC", null, 0x0BB9);

        } catch (Exception e) {
            // Same report-and-clear sequence as the shared-step failure above. Here it means one
            // of the service-element adds failed.
            Notification notification = new Notification("Unable to add service element due to: " +
                    UpgradeUtilities.getErrorMessages(),
                    (byte) 2,
                    (byte) 2, (byte) 0);
            notification.setUserData(defaultPolicy);
            Engage.fireNotification(notification);
            UpgradeUtilities.clearErrorMessages();
            throw new ApplyException("Cannot upgrade Default Policy");

        }
        return rv;
    }

    /**
     * Non-default counterpart of upgradeDefaultPolicy. No step here throws ApplyException:
     * failures of the shared step and of the element adds are logged as warnings instead.
     */
    public boolean upgradePolicy(Policy policy) throws ApplyException {

        // Common upgrade performed on all policies (not default)
        // whenever new patch released.
        boolean rv = true;
        boolean failed = false;
        try {
            // As for the default policy, the previous patch runs only when its marker is absent,
            // and its exceptions are dropped.
            if (!policy.getUpgradeVersion().contains(this.prevUpgradeApi.getVersion()))
                this.prevUpgradeApi.upgradePolicy(policy);
        } catch (Exception e) {
        }

        String upgradeVersion = policy.getUpgradeVersion();
        if (upgradeVersion.contains(getVersion())) {
            return rv; // done already
        }

        try {
            // The marker is appended before the shared step, so a policy whose common upgrade
            // failed is still marked as upgraded.
            policy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
            // If commonUpgradePolicy throws, rv keeps its earlier true value, because the
            // assignment never completes.
            rv = commonUpgradePolicy(policy);

        } catch (Exception e) {
            // A failed shared step is logged and its messages are cleared before the element adds
            // start, so the later warning reports only element errors.
            logcat.warn("Please note the following problems: " + UpgradeUtilities.getErrorMessages());
            UpgradeUtilities.clearErrorMessages();
        }

        try {
            // Each call pairs the new protocol or flavor (first four trailing arguments) with a
            // buddy (last four). The Lastfm elements all use the "Audio over HTTP" protocol as
            // their buddy.
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    "Lastfm", null, null, 0x0BB9,
                    "Audio over HTTP", null, null, 0x0BB9);


            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Lastfm_host", null, 0x0BB9,
                    "Audio over HTTP", null, null, 0x0BB9);

            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Lastfm_ref", null, 0x0BB9,
                    "Audio over HTTP", null, null, 0x0BB9);

            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy, null, "Lastfm_UA", null, 0x0BB9,"Audio over HTTP", null, null,
                    0x0BB9);


        } catch (Exception e) {
            // Each app has its own try block, so a failure here only sets the flag and the later
            // apps are still attempted.
            failed = true;
        }
        try {
            // Smule, Tapatalk, Meetup and Yelp use the "Flixster" flavor as their buddy. Aptoide
            // uses Dropbox, Bitcomet uses Bittorrent, MT4 uses doom and Popcornflix uses HyppTV,
            // all as protocols.
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    "Smule", null, null, 0x0BB9,
                    null, "Flixster", null, 0x0BB9);


            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Smule_host", null, 0x0BB9,
                    null, "Flixster", null, 0x0BB9);

        } catch (Exception e) {
            failed = true;
        }


        try {
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    "Tapatalk", null, null, 0x0BB9,
                    null, "Flixster", null, 0x0BB9);


            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Tapatalk_host", null, 0x0BB9,
                    null, "Flixster", null, 0x0BB9);

            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Tapatalk_UA", null, 0x0BB9,
                    null, "Flixster", null, 0x0BB9);

        } catch (Exception e) {
            failed = true;
        }


        try {
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    "Aptoide", null, null, 0x0BB9,
                    "Dropbox", null, null, 0x0BB9);


            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Aptoide_host", null, 0x0BB9,
                    "Dropbox", null, null, 0x0BB9);
        } catch (Exception e) {
            failed = true;
        }


        try {
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Bitcomet_host", null, 0x0BB9,
                    "Bittorrent", null, null, 0x0BB9);

            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Bitcomet_UA", null, 0x0BB9,
                    "Bittorrent", null, null, 0x0BB9);
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Bitcomet_ref", null, 0x0BB9,
                    "Bittorrent", null, null, 0x0BB9);
        } catch (Exception e) {
            failed = true;
        }

        try {
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    "MT4", null, null, 0x0BB9,
                    "doom", null, null, 0x0BB9);
        } catch (Exception e) {
            failed = true;
        }
        try {
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Meetup_referer", null, 0x0BB9,
                    null, "Flixster", null, 0x0BB9);

        } catch (Exception e) {
            failed = true;
        }


        try {
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Yelp PC Browsing", null, 0x0BB9,
                    null, "Flixster", null, 0x0BB9);

        } catch (Exception e) {
            failed = true;
        }

        try {
            rv = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,
                    null, "Popcornflix PC", null, 0x0BB9,
                    "HyppTV", null, null, 0x0BB9);
        } catch (Exception e) {
            failed = true;
        }
        // One warning covers all the failed groups, using every message gathered since the earlier
        // clear; the messages are then cleared.
        if (failed) {
            logcat.warn("Unable to add service element due to: " +
                    UpgradeUtilities.getErrorMessages());
            UpgradeUtilities.clearErrorMessages();
        }
        // Returns the result of the last call that completed. If the Popcornflix add throws, for
        // example, rv holds whatever the Yelp call returned.
        return rv;
    }

    /**
     * Sets this patch's two SCE tunables, each in its own setTunables call, then runs the previous
     * patch's SCE upgrade. Any failure, including one from the previous upgrade, fires a
     * notification and throws ApplyException.
     */
    public boolean upgradeSce(SessionObject so, Policy policy) throws ApplyException {

        // Common upgrades performed on SCE whenever
        // new patch released.

        String[] tunableNames = new String[]{};
        // tunableNames is declared outside the try so the catch can name the batch that was
        // current when the failure happened.
        try {
            tunableNames = new String[]{
                    "GT_PL_WHATSAPP_NUM_PACKETS_TO_CHECK"
            };
            Object[] values = new Object[]{
                    "30"
            };

            // Values are passed as strings, matched to the names by position.
            UpgradeUtilities.setTunables(so, tunableNames, values);

            tunableNames = new String[]{
                    "PL_AGING_LASTFM"
            };
            values = new Object[]{
                    "600"
            };
            UpgradeUtilities.setTunables(so, tunableNames, values);
            // Unlike the policy methods, the previous SCE upgrade runs after this patch's
            // tunables, and there is no marker check here.
            this.prevUpgradeApi.upgradeSce(so, policy);
        } catch (Exception e) {
            // Reports only UpgradeUtilities' last error message and does not clear the stored
            // messages, unlike the policy paths.
            Notification notification = new Notification("Failed to update tunable, tunable name:" + java.util.Arrays.toString(tunableNames) +
                    UpgradeUtilities.getLastErrorMessage(),
                    (byte) 2,
                    (byte) 2, (byte) 0);
            notification.setUserData(so);
            Engage.fireNotification(notification);
            throw new ApplyException("Cannot upgrade Sce");

        }
        return true;
    }

    /**
     * The leading ";" matches the separator used when markers are concatenated, giving
     * ";5.2.0PP52".
     */
    public String getVersion() {
        return ";" + version;
    }


    public String getDescription() {
        // version contains "PP", so this class always takes the patch path below.
        if (!getVersion().contains("PP"))
            return "This is an FCS version, changes are detailed in release notes."; //if not a patch return

        // The return value is dropped. The text returned at the end comes from
        // UpgradeUtilities.upgradeDescription.
        this.prevUpgradeApi.getDescription();
        // Description only
        UpgradeUtilities.setDescriptionOnly(true);
        UpgradeUtilities.setDescriptionVersion(version);

        try {
            commonUpgradePolicy(null);
        } catch (Exception e) {
            // Failures in the dry run are printed and ignored, and the description gathered so far
            // is still returned.
            e.printStackTrace();
        }

        return UpgradeUtilities.upgradeDescription.getFullDescription();
    }

    /**
     * Applies each change in its own try block so that one failure does not stop the rest. Any
     * failure sets failed and leads to a single generic exception at the end. For most new apps
     * the order is protocol, then signature, then flavors, and for some a families-filter entry.
     */
    private boolean commonUpgradePolicy(Policy policy)
            throws Exception {
        boolean rv = true;
        boolean failed = false;
        try {
            //Add protocol
            rv = UpgradeUtilities.addProtocol(policy, "Lastfm", 0x05E9);
        } catch (Exception e) {
            failed = true;
        }
        try {
            // Attaches a signature to the protocol added just above, so it must follow
            // addProtocol.
            rv = UpgradeUtilities.addNewSignatureToProtocol(policy, "Lastfm", 256262144, "Lastfm");

        } catch (Exception e) {
            failed = true;
        }
        try {
            // Host items for flavor type 2 are four-slot arrays. Station_host fills two slots, the
            // others only the first.
            String[] Lastfm_host = {"*last.fm", null, null, null};
            String[] Audioscrobbler_host = {"*audioscrobbler.com", null, null, null};
            String[] Lstfm_host = {"*lst.fm", null, null, null};
            String[] Station_host = {"*com", "*astfm*", null, null};

            // addFlavor creates Lastfm_host from its first item; the addFlavorItem calls then
            // append more items to it, so they must come after.
            rv = UpgradeUtilities.addFlavor(policy, "Lastfm_host", 2, Lastfm_host);

            rv = UpgradeUtilities.addFlavorItem(policy, "Lastfm_host", 2, Audioscrobbler_host);
            rv = UpgradeUtilities.addFlavorItem(policy, "Lastfm_host", 2, Lstfm_host);
            rv = UpgradeUtilities.addFlavorItem(policy, "Lastfm_host", 2, Station_host);
        } catch (Exception e) {
            failed = true;
        }

        try {
            String[] Lastfm_ref = {"*last.fm", null, null, null};
            // Referer-style flavors (type 4) also use four-slot item arrays.
            rv = UpgradeUtilities.addFlavor(policy, "Lastfm_ref", 4, Lastfm_ref);

        } catch (Exception e) {
            failed = true;
        }
        try {
            String[] Lastfm_UA = {"lastfm*"};
            // Type 1 flavors, used here for user agents, take a single-pattern array.
            rv = UpgradeUtilities.addFlavor(policy, "Lastfm_UA", 1, Lastfm_UA);
        } catch (Exception e) {
            failed = true;
        }

        try {
            //Add protocol
            rv = UpgradeUtilities.addProtocol(policy, "Smule", 0x05EA);
        } catch (Exception e) {
            failed = true;
        }
        try {
            //Add Smule Signature to Smule
            rv = UpgradeUtilities.addNewSignatureToProtocol(policy, "Smule", 256266240, "Smule");

        } catch (Exception e) {
            failed = true;
        }
        try {
            String[] Smule_Host = {"*smule.com", null, null, null};
            rv = UpgradeUtilities.addFlavor(policy, "Smule_host", 2, Smule_Host);

        } catch (Exception e) {
            failed = true;
        }


        try {
            //Add protocol
            rv = UpgradeUtilities.addProtocol(policy, "Tapatalk", 0x05EB);
        } catch (Exception e) {
            failed = true;
        }
        try {
            //Add Tapatalk Signature to Tapatalk
            rv = UpgradeUtilities.addNewSignatureToProtocol(policy, "Tapatalk", 256270336, "Tapatalk");

        } catch (Exception e) {
            failed = true;
        }
        try {
            String[] Tapatalk_host = {"*tapatalk.com", null, null, null};
            String[] Tapatalk_cdn = {"*tapatalk-cdn.com", null, null, null};
            rv = UpgradeUtilities.addFlavor(policy, "Tapatalk_host", 2, Tapatalk_host);
            rv = UpgradeUtilities.addFlavorItem(policy, "Tapatalk_host", 2, Tapatalk_cdn);

        } catch (Exception e) {
            failed = true;
        }
        try {
            String[] Tapatalk_UA = {"TapatalkFree*"};
            rv = UpgradeUtilities.addFlavor(policy, "Tapatalk_UA", 1, Tapatalk_UA);

        } catch (Exception e) {
            failed = true;
        }

        try {
            String signatureTypes[] = {
               "Tapatalk"
            };
            //Add Tapatalk signature to the families filter
            rv = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Tapatalk", signatureTypes, 0x000E);
        } catch (Exception e) {
            failed = true;
        }



        try {
            //Add protocol
            rv = UpgradeUtilities.addProtocol(policy, "Aptoide", 0x05EC);
        } catch (Exception e) {
            failed = true;
        }
        try {
            //Add Aptoide Signature to Aptoide
            rv = UpgradeUtilities.addNewSignatureToProtocol(policy, "Aptoide", 134967552, "Aptoide");

        } catch (Exception e) {
            failed = true;
        }
        try {
            String[] Aptoide_host = {"*aptoide.com", null, null, null};
            rv = UpgradeUtilities.addFlavor(policy, "Aptoide_host", 2, Aptoide_host);

        } catch (Exception e) {
            failed = true;
        }

        // No protocol is added for Bitcomet; its signature goes into the existing
        // Bittorrent_Bitcomet protocol.
        try {

            //Add Bitcomet Signature to Bittorrent_Bitcomet
            rv = UpgradeUtilities.addNewSignatureToProtocol(policy, "Bittorrent_Bitcomet", 118108160, "Bittorrent");

        } catch (Exception e) {
            failed = true;
        }

        try {

            String[] Bitcomet_host = {"*bitcomet.org", null, null, null};
            rv = UpgradeUtilities.addFlavor(policy, "Bitcomet_host", 2, Bitcomet_host);

        } catch (Exception e) {
            failed = true;
        }
        try {

            String[] Bitcomet_ref = {"*bitcomet.com", null, null, null};
            rv = UpgradeUtilities.addFlavor(policy, "Bitcomet_ref", 4, Bitcomet_ref);

        } catch (Exception e) {
            failed = true;
        }

        try {

            String[] Bitcomet_User_Agent = {"Bitcomet*"};
            rv = UpgradeUtilities.addFlavor(policy, "Bitcomet_UA", 1, Bitcomet_User_Agent);

        } catch (Exception e) {
            failed = true;
        }

        try {
            //Add protocol
            rv = UpgradeUtilities.addProtocol(policy, "MT4", 0x05ED);
        } catch (Exception e) {
            failed = true;
        }
        try {
            //Add MT4 Signature to MT4
            rv = UpgradeUtilities.addNewSignatureToProtocol(policy, "MT4", 270082048, "MT4");

        } catch (Exception e) {
            failed = true;
        }

        try {
            String signatureTypes[] = {
               "MT4"
            };
            //Add MT4 signature to the families filter
            rv = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "MT4", signatureTypes, 0x000C);
        } catch (Exception e) {
            failed = true;
        }
        try {
            // These three flavors are deleted only if present and then re-added below, so each run
            // ends with exactly the definitions given here, whatever existed before.
            if (UpgradeUtilities.getFlavor(policy, "Meetup_referer") != null)
                UpgradeUtilities.safeDeleteFlavor(policy, "Meetup_referer");
        } catch (Exception e) {
            failed = true;
        }


        try {
            if (UpgradeUtilities.getFlavor(policy, "Yelp PC Browsing") != null)
                UpgradeUtilities.safeDeleteFlavor(policy, "Yelp PC Browsing");
        } catch (Exception e) {
            failed = true;
        }

        try {
            if (UpgradeUtilities.getFlavor(policy, "Popcornflix PC") != null)
                UpgradeUtilities.safeDeleteFlavor(policy, "Popcornflix PC");
        } catch (Exception e) {
            failed = true;
        }


        try {
            String[] Meetup_referer = {"*meetup.com", null, null, null};

            // Re-adds Meetup_referer as a type 4 flavor after the delete above.
            rv = UpgradeUtilities.addFlavor(policy, "Meetup_referer", 4, Meetup_referer);

        } catch (Exception e) {
            failed = true;
        }

        try {
            String[] YelpPCBrowsing = {"*yelp.com", null, null, null};

            rv = UpgradeUtilities.addFlavor(policy, "Yelp PC Browsing", 4, YelpPCBrowsing);

        } catch (Exception e) {
            failed = true;
        }

        try {
            String[] PopcornflixPC = {"*popcornflix.com", null, null, null};

            rv = UpgradeUtilities.addFlavor(policy, "Popcornflix PC", 4, PopcornflixPC);

        } catch (Exception e) {
            failed = true;
        }

        // The detailed reasons stay in UpgradeUtilities' error messages, which both callers read
        // and clear.
        if (failed) {
            throw new Exception("Cannot upgrade common Policy");
        }

        // rv is the result of the last assignment that completed, here normally the Popcornflix
        // flavor add.
        return rv;
    }
}
