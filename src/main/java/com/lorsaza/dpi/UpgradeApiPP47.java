/*
 * Upgrades a policy and the SCE lookup tables to version 5.1.0PP47 by first delegating to the PP46
 * upgrade, then applying this version's own changes. Progress is tracked in the policy's
 * upgrade-version string, which collects ";"-prefixed version tokens, so each method skips the
 * previous step or its own body when the matching token is already present. commonUpgradePolicy
 * holds the protocol, signature, flavor and family-filter additions shared by both policy paths.
 * getDescription reuses it with a null policy after switching UpgradeUtilities into a
 * description-only mode. Errors collect in static UpgradeUtilities messages that each path reports
 * and then clears.
 */
package com.lorsaza.dpi;

import com.lorsaza.apps.engage.Engage;
import com.lorsaza.apps.engage.Notification;
import com.lorsaza.apps.engage.UpgradeApiInterface;
import com.lorsaza.apps.engage.common.ApplyException;
import com.lorsaza.apps.engage.policy.Policy;
import com.lorsaza.management.framework.client.SessionObject;

import org.apache.log4j.Category;

public class UpgradeApiPP47 implements UpgradeApiInterface {

  /**
   * Used only by upgradePolicy, which logs problems as warnings instead of throwing.
   */
  private static Category logcat = Category.getInstance(UpgradeApiPP47.class);

  /**
   * Stored without the ";" separator; getVersion adds it, while getDescription passes this raw
   * value to UpgradeUtilities.setDescriptionVersion.
   */
  public String version = "5.1.0PP47";
  /**
   * Each instance owns its own PP46 upgrader, which every public method calls before doing this
   * version's work.
   */
  public UpgradeApiPP46 prevUpgradeApi = new UpgradeApiPP46();

  /**
   * Upgrades the default policy to this version, after running the previous upgrade if needed.
   *
   * @param policy policy
   * @return result of the last service element added
   * @throws ApplyException if the upgrade fails
   */
  public boolean upgradeDefaultPolicy(Policy policy) throws ApplyException {
    // Stays true unless the service-element block runs to its last call, whose result replaces it.
    boolean isSave = true;

    try {
      // The previous upgrade runs only when its version token is missing from the policy, and any
      // exception it throws is swallowed so this version still proceeds.
      if (!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion()))
        prevUpgradeApi.upgradeDefaultPolicy(policy);
    } catch (Exception e) {
      // failures of the previous upgrade are ignored
    }

    String upgradeVersion = policy.getUpgradeVersion();
    if (!upgradeVersion.contains(getVersion())) {
      // Update upgrade version
      try {
        // The version token is appended before the changes are made, so a failed upgrade still
        // leaves the token on this Policy object. For example, an upgrade version "X" becomes
        // "X;5.1.0PP47".
        policy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
        commonUpgradePolicy(policy);
      } catch (Exception e) {
        // Other exceptions
        Notification notification = new Notification("Please note the following problems: " + UpgradeUtilities.getErrorMessages(),
                (byte) 2, (byte) 2, (byte) 0);
        notification.setUserData(policy);
        Engage.fireNotification(notification);
        UpgradeUtilities.clearErrorMessages();
        throw new ApplyException("Cannot upgrade Default Policy");
      }

      // Reached only when commonUpgradePolicy succeeded, because the block above always ends in a
      // throw on failure.
      try {
        // add services
        UpgradeUtilities.addServiceElement(policy, "Tunneling", "SSTP", null, null, 3001);

        UpgradeUtilities.addService(policy, "WebRTC");
        UpgradeUtilities.setServiceParent(policy, "WebRTC", "Voice and Video Calls");
        UpgradeUtilities.setServiceGlobalCounter(policy, "WebRTC", 134);
        // Several products are added twice, once in the third-argument slot and once in the
        // fourth, matching the pairs of buddy calls in upgradePolicy.
        UpgradeUtilities.addServiceElement(policy, "WebRTC", "Firefox Hello", null, null, 3001);
        UpgradeUtilities.addServiceElement(policy, "WebRTC", null, "Firefox Hello", null, 3001);

        UpgradeUtilities.addServiceElement(policy, "Twitter", null, "Twitter Video", null, 3001);

        UpgradeUtilities.addServiceElement(policy, "Web-Based E-Mail", "Yahoo Mail", null, null, 3001);
        UpgradeUtilities.addServiceElement(policy, "Web-Based E-Mail", null, "Yahoo Mail", null, 3001);

        UpgradeUtilities.addServiceElement(policy, "HTTPS", "Yahoo Generic", null, null, 3001);
        UpgradeUtilities.addServiceElement(policy, "HTTP", null, "Yahoo Generic", null, 3001);

        UpgradeUtilities.addServiceElement(policy, "Viber", "Viber Encrypted", null, null, 3001);

        // Facebook Lite is added twice, with and without the "FacebookZone" argument; WhatsApp
        // Voice below follows the same pattern.
        UpgradeUtilities.addServiceElement(policy, "Facebook", "Facebook Lite", null, "FacebookZone", 3001);
        UpgradeUtilities.addServiceElement(policy, "Facebook", "Facebook Lite", null, null, 3001);

        UpgradeUtilities.addServiceElement(policy, "Web-Based E-Mail", "HotMail", null, null, 3001);
        UpgradeUtilities.addServiceElement(policy, "Web-Based E-Mail", null, "HotMail", null, 3001);

        // Unlike the other calls, both name slots are filled here, with "Flash Yahoo" and "Yahoo
        // Generic" together.
        UpgradeUtilities.addServiceElement(policy, "Yahoo", "Flash Yahoo", "Yahoo Generic", null, 3001);

        UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "wanhuatong", null, 3001);
        UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "MoreTV", null, 3001);
        UpgradeUtilities.addServiceElement(policy, "Audio and Video over HTTP", null, "MoreTV Referer", null, 3001);

        UpgradeUtilities.addServiceElement(policy, "Other VoIP", "WhatsApp Voice", null, null, 3001);
        UpgradeUtilities.addServiceElement(policy, "Other VoIP", "WhatsApp Voice", null, "FacebookZone", 3001);

        UpgradeUtilities.addServiceElement(policy, "Other Internet Video", "Meerkatapp", null, null, 3001);
        // Only this last call sets the return value; the results of earlier calls in the block are
        // discarded.
        isSave = UpgradeUtilities.addServiceElement(policy, "Other Internet Video", null, "Meerkatapp", null, 3001);
      } catch (Exception e) {
        // Other exceptions
        Notification notification = new Notification("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages(),
                (byte) 2, (byte) 2, (byte) 0);
        notification.setUserData(policy);
        Engage.fireNotification(notification);
        UpgradeUtilities.clearErrorMessages();
        throw new ApplyException("Cannot upgrade Default Policy");
      }
    }

    return isSave;
  }

  /**
   * Upgrades a policy to this version, after running the previous upgrade if needed.
   * Problems are logged instead of thrown.
   *
   * @param policy policy
   * @return result of the last upgrade step
   * @throws ApplyException
   */
  public boolean upgradePolicy(Policy policy) throws ApplyException {
    // Holds the result of whichever upgrade call completed last, because every step overwrites it.
    boolean isSave = true;
    // Set by any failed buddy group; the groups keep running and the collected errors are logged
    // once at the end.
    boolean isFail = false;

    try {
      if (!policy.getUpgradeVersion().contains(prevUpgradeApi.getVersion()))
        prevUpgradeApi.upgradePolicy(policy);
    } catch (Exception e) {
      // failures of the previous upgrade are ignored
    }

    String upgradeVersion = policy.getUpgradeVersion();
    if (!upgradeVersion.contains(getVersion())) {
      try {
        // Update upgrade version
        policy.setUpgradeVersion(upgradeVersion.concat(getVersion()));
        // commonUpgradePolicy throws when any of its steps failed, so on failure isSave keeps its
        // previous value and the error messages are logged and cleared here instead of being
        // rethrown.
        isSave = commonUpgradePolicy(policy);
      } catch (Exception e) {
        // Other exceptions
        logcat.warn("Please note the following problems: " + UpgradeUtilities.getErrorMessages());
        UpgradeUtilities.clearErrorMessages();
      }

      // Each try block covers one product, so a failure in one group does not stop the later
      // groups.
      try {
        // Add SSTP service elements by its pptp buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"SSTP",null,null, 3001,"pptp",null,null, 3001);

      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add Firefox Hello service elements by its RTP buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"Firefox Hello",null,null, 3001,"RTP",null,null, 3001);
        // Covers the second-slot entry that upgradeDefaultPolicy also adds for Firefox Hello.
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"Firefox Hello",null, 3001,"RTP",null,null, 3001);

        // Add Twitter Video service elements by its Twitter buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"Twitter Video",null, 3001,null,"Twitter",null, 3001);
      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add Yahoo Mail service elements by its GMail buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"Yahoo Mail",null,null, 3001,"GMail",null,null, 3001);
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"Yahoo Mail",null, 3001,"GMail",null,null, 3001);

      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add Yahoo Generic service elements by its https and HTTP Browsing buddies
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"Yahoo Generic",null,null, 3001,"https",null,null, 3001);
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"Yahoo Generic",null, 3001,"HTTP Browsing",null,null, 3001);


      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add Viber Encrypted service elements by its Viber over TCP buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"Viber Encrypted",null,null, 3001,"Viber over TCP",null,null, 3001);

      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add Facebook Lite service elements by its Facebook buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"Facebook Lite",null,"FacebookZone",3001,null,"Facebook",null, 3001);
        // Repeats the zoned call without "FacebookZone", matching the two Facebook Lite service
        // elements added in upgradeDefaultPolicy.
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"Facebook Lite",null,null, 3001,null,"Facebook",null, 3001);


      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add HotMail service elements by its GMail buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"HotMail",null,null, 3001,"GMail",null,null, 3001);
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"HotMail",null, 3001,"GMail",null,null, 3001);

      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add Flash Yahoo service elements by its Flash Yahoo buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"Flash Yahoo","Yahoo Generic",null, 3001,"Flash Yahoo",null,null, 3001);


      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add wanhuatong service elements by its Pandora buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"wanhuatong",null, 3001,"Pandora",null,null, 3001);

      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add MoreTV service elements by their Pandora buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"MoreTV",null, 3001,"Pandora",null,null, 3001);
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"MoreTV Referer",null, 3001,"Pandora",null,null, 3001);

      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add WhatsApp Voice service elements by its RTP buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"WhatsApp Voice",null,null, 3001,"RTP",null,null, 3001);
        // Mirrors the zoned WhatsApp Voice service element added in upgradeDefaultPolicy.
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"WhatsApp Voice",null,"FacebookZone",3001,"RTP",null,null, 3001);


      } catch (Exception e) {
        isFail = true;
      }

      try {
        // Add Meerkatapp service elements by its HyppTV buddy
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,"Meerkatapp",null,null, 3001,"HyppTV",null,null, 3001);
        isSave = UpgradeUtilities.addServiceElementsByBuddyProtocol(policy,null,"Meerkatapp",null, 3001,"HyppTV",null,null, 3001);


      } catch (Exception e) {
        isFail = true;
      }
    }

    // The messages logged here come from all failed groups together, since UpgradeUtilities keeps
    // adding to them until they are cleared.
    if (isFail) {
      logcat.warn("Unable to add service element due to: " + UpgradeUtilities.getErrorMessages());
      UpgradeUtilities.clearErrorMessages();
    }

    // If the final call threw, this is the result of the last call that completed.
    return isSave;
  }

  /**
   * Runs the previous SCE upgrade and updates the HTTP based protocols host lookup table.
   *
   * @param session session
   * @param policy  policy
   * @return true if success
   * @throws ApplyException if the upgrade fails
   */
  public boolean upgradeSce(SessionObject session, Policy policy) throws ApplyException {
    //this string is just for the notification message
    String tunableName = "";

    // The previous SCE upgrade runs first, then this table is updated with the host patterns and
    // their codes.
    String lutName = "GT_LUT_HTTP_BASED_PROTOCOLS_HOST";
    // Passed side by side with codes, and both arrays have one entry.
    String[] hostPatterns = {"*:*.fb.me"};
    String[] codes = {"57"};

    try {
      // Unlike the policy paths, the previous SCE upgrade always runs, with no version check, and
      // its failure aborts this upgrade through the catch below.
      prevUpgradeApi.upgradeSce(session, policy);
      UpgradeUtilities.addAndReplaceLookupTable(session, lutName, hostPatterns, codes);
    } catch (Exception e) {
      // Other exceptions
      Notification notification = new Notification(
              "Failed to update tunable, tunable name:" +
                      tunableName + UpgradeUtilities.getLastErrorMessage(),
              (byte) 2, (byte) 2, (byte) 0);
      // The notification carries the session rather than the policy. Because tunableName is empty,
      // the message is just the fixed prefix followed by the last error message.
      notification.setUserData(session);
      Engage.fireNotification(notification);
      throw new ApplyException("Cannot upgrade Sce");
    }

    return true;
  }

  /**
   * @return the API version
   */
  public String getVersion() {
    // The leading ";" lets concat build a token list and makes the contains checks look for
    // ";5.1.0PP47" rather than the bare version.
    return ";" + version;
  }

  /**
   * Returns the upgrade description used for the GUI.
   *
   * @return The upgrade description.
   */
  public String getDescription() {
    final String NON_ULC_VERSION = "This is an FCS version, changes are detailed in release notes.";

    // The version contains "PP", so the fixed text is returned only if the version field is
    // changed.
    if (getVersion().contains("PP") == false)
      return NON_ULC_VERSION;

    // The return value is discarded; this call matters only for whatever it does to shared
    // UpgradeUtilities state.
    prevUpgradeApi.getDescription();
    // Both flags are set before commonUpgradePolicy runs with a null policy, so its
    // UpgradeUtilities calls work in description-only mode rather than editing a policy.
    UpgradeUtilities.setDescriptionOnly(true);
    UpgradeUtilities.setDescriptionVersion(version);
    try {
      commonUpgradePolicy(null);
    } catch (Exception e) {
      // Step failures are only printed here, and the description gathered so far is still
      // returned.
      e.printStackTrace();
    }

    // The text is read from the shared static upgradeDescription that the calls above filled in.
    return UpgradeUtilities.upgradeDescription.getFullDescription();
  }

  /**
   * Every step sits in its own try block, so one failure does not skip the rest. Within a product,
   * the order is addProtocol, then its signatures, then flavors and family filters, because the
   * later calls name the protocol the earlier ones create. Any failure ends in one generic
   * Exception after all steps have run. upgradeDefaultPolicy turns that into an ApplyException,
   * while upgradePolicy only logs it.
   */
  private boolean commonUpgradePolicy(Policy policy) throws Exception {
    // Holds the result of whichever step completed last, because each step overwrites it.
    boolean isSave = true;

    boolean isFail = false;

    try {
      isSave = UpgradeUtilities.addProtocol(policy, "SSTP", 1473);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // The third argument is the signature name and the fourth is the protocol added just above;
      // the numeric value is passed through unchanged.
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "SSTP", 87093248, "SSTP");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // The last argument differs from one family-filter call to another (18, 2, 11, 15, 17) and
      // is passed as given.
      isSave = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "SSTP", new String[]{
      "SSTP"}, 18);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addProtocol(policy, "Firefox Hello", 1474);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Firefox Hello Link", 87162880, "Firefox Hello");

      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Firefox Hello Voip", 87163136, "Firefox Hello");

      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Firefox Account", 87163392, "Firefox Hello");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Firefox Hello", new String[]{
      "Firefox Hello Voip"}, 2);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // Each flavor entry is a four-element array with only the first slot set; the rest are null.
      String[] tokboxFlavor = {"*tokbox.com", null, null, null};
      String[] helloFlavor = {"*hello.firefox.com", null, null, null};
      String[] accountsFlavor = {"*accounts.firefox.com", null, null, null};
      // addFlavor creates the first entry and addFlavorItem appends to it, so this call must come
      // before the two below.
      isSave = UpgradeUtilities.addFlavor(policy, "Firefox Hello", 2, tokboxFlavor);
      isSave = UpgradeUtilities.addFlavorItem(policy, "Firefox Hello", 2, helloFlavor);
      isSave = UpgradeUtilities.addFlavorItem(policy, "Firefox Hello", 2, accountsFlavor);
    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // No addProtocol call comes before these signatures; they are added to "TwitterHTTPS", a
      // protocol this method does not create.
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "TWITTER_VIDEO_SSL", 252510976, "TwitterHTTPS");

      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "TWITTER_VIDEO_SPDY_SSL ", 252511232, "TwitterHTTPS");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // A flavor is added for "Twitter Video", which this method also does not create as a
      // protocol.
      isSave = UpgradeUtilities.addFlavor(policy, "Twitter Video", 2, new String[]{
      "*video.twimg.com", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addProtocol(policy, "Yahoo Mail", 1475);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Yahoo Mail", 67834368, "Yahoo Mail");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavor(policy, "Yahoo Mail", 2, new String[]{
      "login.yahoo.com", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavorItem(policy, "Yahoo Mail", 2, new String[]{
      "mail.yahoo.com", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavorItem(policy, "Yahoo Mail", 2, new String[]{
      "edit.yahoo.com", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addProtocol(policy, "Yahoo Generic", 1476);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Yahoo Generic", 67834112, "Yahoo Generic");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavor(policy, "Yahoo Generic", 2, new String[]{
      "*yahoo.com", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // Add mail to emails families filter
      isSave = UpgradeUtilities.addSignaturesToFamiliesFilter(policy,"Yahoo Mail", new String[]{"Yahoo Mail"}, 11);

    } catch (Exception e) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addProtocol(policy, "Viber Encrypted", 1477);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Viber Encrypted Control", 85922304, "Viber Encrypted");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Viber Encrypted TCP", 85922560, "Viber Encrypted");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Viber Encrypted", new String[]{
        "Viber Encrypted Control",
        "Viber Encrypted TCP"}, 2);
    } catch (Exception e) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addProtocol(policy, "Facebook Lite", 1478);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Facebook Lite", 87036928, "Facebook Lite");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "Facebook Lite", new String[]{
      "Facebook Lite"}, 15);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addProtocol(policy, "HotMail", 1479);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "HotMail", 67838208, "HotMail");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavor(policy, "HotMail", 2, new String[]{
      "*gfx.ms", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavorItem(policy, "HotMail", 2, new String[]{
      "*mail.live.com", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavorItem(policy, "HotMail", 2, new String[]{
      "*imp.live.com", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavorItem(policy, "HotMail", 2, new String[]{
      "*profile.live.com", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // Add mail to emails families filter
      isSave = UpgradeUtilities.addSignaturesToFamiliesFilter(policy,"HotMail", new String[]{"HotMail"}, 11);

    } catch (Exception e) {
      isFail = true;
    }

    try {
      // A new signature is added to "Skype", a protocol this method does not create.
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Skype Chat", 84414464, "Skype");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // wanhuatong, MoreTV and MoreTV Referer get flavors only, with no addProtocol or signature
      // calls in this method.
      isSave = UpgradeUtilities.addFlavor(policy, "wanhuatong", 2, new String[]{
      "*wanhuatong.tv", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavor(policy, "MoreTV", 2, new String[]{
      "*.tvmore.com.cn", null, null, null});
      isSave = UpgradeUtilities.addFlavorItem(policy, "MoreTV", 2, new String[]{
        "*.moretv.com.cn", null, null, null});
    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // This flavor passes 4 where the other flavors pass 2; the value is passed through as given.
      isSave = UpgradeUtilities.addFlavor(policy, "MoreTV Referer", 4, new String[]{
        "*.moretv.com.cn", null, null, null});
    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // Each protocol added here gets its own numeric identifier, and these run in ascending order
      // through the method.
      isSave = UpgradeUtilities.addProtocol(policy, "WhatsApp Voice", 1481);

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "WhatsApp Call-Control", 185603328, "WhatsApp Voice");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "WhatsApp Call-Data", 185603584, "WhatsApp Voice");

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      // Both WhatsApp Voice signatures added above go into one family filter.
      isSave = UpgradeUtilities.addSignaturesToFamiliesFilter(policy, "WhatsApp Voice", new String[]{
        "WhatsApp Call-Control",
        "WhatsApp Call-Data"}, 2);
    } catch (Exception e) {
      isFail = true;
    }

    try {
     isSave = UpgradeUtilities.addProtocol(policy, "Meerkatapp", 1482);
    } catch (Exception e1) {
         isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addNewSignatureToProtocol(policy, "Meerkatapp", 221376512, "Meerkatapp");
    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addFlavor(policy, "Meerkatapp", 2, new String[]{
      "*meerkatapp.co", null, null, null});

    } catch (Exception e1) {
      isFail = true;
    }

    try {
      isSave = UpgradeUtilities.addSignaturesToFamiliesFilter(policy,"Meerkatapp", new String[]{"Meerkatapp"}, 17);

    } catch (Exception e) {
      isFail = true;
    }

    // The exception is raised only after every step has been tried, and its message gives no
    // details; callers read the details from UpgradeUtilities.getErrorMessages.
    if (isFail) {
      throw new Exception("Cannot upgrade common Policy");
    }

    return isSave;
  }
}
