/*
 * Describes one navigation drawer entry. A NavActionEnum supplies its title, icon and click
 * handler. Flags mark a section title and the subtle badge style, a mutable badge count holds the
 * badge text, and an optional LoadingRequirement decides visibility against AppState. The
 * requirement constants and factory methods build these rules from login state, subbranding and
 * ext list settings. Visibility goes through isVisible, which runs a requirement only against
 * initialized state.
 */
package com.obdaro.android.ui;

import android.os.Bundle;

import com.obdaro.android.AppState;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.Settings;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.util.MyPhotosUtil;
import com.obdaro.android.util.Utils;

public class NavDrawerMenuItem {
  private final NavActionEnum nav;
  private final boolean isSectionTitle;
  private final boolean subtle;
  /**
   * Badge text and the only non-final field; the adapter changes it after construction for chat
   * notifications. It starts empty, which hides the badge.
   */
  private String count;
  /**
   * Null means the item is always visible while state is non-null.
   */
  private final LoadingRequirement requirement;

  public static final LoadingRequirement LOGGED_IN = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      return state.getSessionManager().isLoggedIn();
    }
  };

  public static final LoadingRequirement LOGGED_OUT = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      return !state.getSessionManager().isLoggedIn();
    }
  };

  /**
   * Agent chat entry: agent login must not be suppressed, an agent must be logged in, the app must
   * be subbranded, and agent chat must not be disabled.
   */
  public static final LoadingRequirement HOME_ASSIST_AGENT_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      SessionManager sessionManager = state.getSessionManager();
      SubbrandingManager subbrandingManager = state.getSubbrandingManager();
      ExtList extList = state.getExtList();

      boolean allow = !state.getExtList().isSuppressAgentLogin()
          && sessionManager.isAgentLoggedIn()
          && subbrandingManager.isSubbranded()
          && !extList.isAgentChatDisabled();

      return allow;
    }
  };

  /**
   * Client side of the same chat: a consumer is logged in to a subbranded app and consumer chat is
   * not disabled.
   */
  public static final LoadingRequirement HOME_ASSIST_CLIENT_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      SessionManager sessionManager = state.getSessionManager();
      SubbrandingManager subbrandingManager = state.getSubbrandingManager();
      ExtList extList = state.getExtList();

      boolean allow = sessionManager.isConsumerLoggedIn()
          && subbrandingManager.isSubbranded()
          && !extList.isConsumerChatDisabled();

      return allow;
    }
  };

  public static final LoadingRequirement LOGGED_IN_AGENT_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      return !state.getExtList().isSuppressAgentLogin() && state.getSessionManager().isAgentLoggedIn();
    }
  };


  public static final LoadingRequirement LOGGED_IN_CONSUMER_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      SessionManager sessionManager = state.getSessionManager();
      SubbrandingManager subbrandingManager = state.getSubbrandingManager();
      return sessionManager.isConsumerLoggedIn() && subbrandingManager.isSubbranded();
    }
  };

  /**
   * Ignores state and depends only on whether photos exist for this app's package name.
   */
  public static final LoadingRequirement MY_PHOTOS_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      return MyPhotosUtil.hasMyPhotos(Utils.getPackageName());
    }
  };

  /**
   * Both share messages must be non-null and contain more than whitespace. For example, a short
   * message of "  " hides the item even for a logged-in agent.
   */
  public static final LoadingRequirement SHAREABLE_APP_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      ExtList extList = state.getExtList();
      boolean agentLoginAllowed = !extList.isSuppressAgentLogin();
      boolean isAgentLoggedIn = state.getSessionManager().isAgentLoggedIn();

      String shareShortMessage = state.getSessionManager().getBrandingShareMessageShort();
      boolean hasShareShortMessage = shareShortMessage != null && !"".equals(shareShortMessage.trim());

      String shareMessage = state.getSessionManager().getBrandingShareMessageLong();
      boolean hasShareMessage = shareMessage != null && !"".equals(shareMessage.trim());
      boolean shareAppEnabled = !extList.isShareAppDisabled();

      return agentLoginAllowed
          && isAgentLoggedIn
          && hasShareShortMessage
          && hasShareMessage
          && shareAppEnabled;
    }
  };

  public static final LoadingRequirement DEBUG_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      return Settings.getDebugPref(state.getApp().getApplicationContext());
    }
  };

  public static final LoadingRequirement CALCULATOR_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      return state.getExtList().isCalculatorEnabledMainMenu();
    }
  };

  /**
   * Passes when the negated directory check on the ext list is true and the app is either not
   * subbranded or has an agent logged in. For example, a subbranded app with only a consumer
   * logged in hides the item.
   */
  public static final LoadingRequirement DIRECTORY_REQ = new LoadingRequirement() {
    @Override
    public boolean isVisible(AppState state) {
      boolean directoryEnabled = !state.getExtList().getBooleanFromInt(ExtListEnum.ENABLE_AGENT_DIRECTORY_MAINPAGE, 0);
      boolean notSubbranded = !state.getSubbrandingManager().isSubbranded();
      boolean isAgentLoggedIn = state.getSessionManager().isAgentLoggedIn();
      return directoryEnabled && (notSubbranded || isAgentLoggedIn);
    }
  };

  /**
   * Builds entries with no requirement, an empty count and the subtle style; used for section
   * titles and links that are always present.
   */
  public NavDrawerMenuItem(boolean isSectionTitle, NavActionEnum nav) {
    this(isSectionTitle, nav, true, "", null);
  }

  /**
   * Requirement-gated entries default to the non-subtle badge style.
   */
  public NavDrawerMenuItem(NavActionEnum nav, LoadingRequirement requirement) {
    this(nav, false, requirement);
  }

  public NavDrawerMenuItem(NavActionEnum nav, boolean subtle, LoadingRequirement requirement) {
    this(false, nav, subtle, "", requirement);
  }

  private NavDrawerMenuItem(boolean isSectionTitle, NavActionEnum nav, boolean subtle, String count, LoadingRequirement requirement) {
    this.isSectionTitle = isSectionTitle;
    this.nav = nav;
    this.subtle = subtle;
    this.requirement = requirement;
    setCount(count);
  }

  public boolean isSectionTitle() {
    return isSectionTitle;
  }

  public int getIcon() {
    return nav.getIcon();
  }

  public int getText() {
    return nav.getTitle();
  }

  public NavActionEnum getNavigationAction() {
    return nav;
  }

  public NavigationMenuItemClicked getOnClick() {
    return nav.getOnClick();
  }

  public boolean isSubtle() {
    return subtle;
  }

  public void setCount(String iCount) {
    this.count = iCount;
  }

  public String getCount() {
    return count;
  }

  /**
   * Null state hides everything, and a null requirement shows the item even before initialization.
   * Otherwise initialization is checked first, so the requirement never runs against uninitialized
   * state. For example, LOGOUT with an uninitialized state returns false without asking LOGGED_IN.
   */
  public boolean isVisible(AppState state) {
    return state != null && (requirement == null || (state.isInitialized() && requirement.isVisible(state)));
  }

  /**
   * Builds a rule for agent-only entries tied to one ext list key. A missing ext list or a missing
   * value hides the item. Integer values must pass getBooleanFromNotEqualInt against 0, and any
   * non-null string value passes. In both cases agent login must be allowed and an agent must be
   * logged in.
   */
  public static final LoadingRequirement createLoggedInAgent(final ExtListEnum extListItem) {
    return new LoadingRequirement() {
      @Override
      public boolean isVisible(AppState state) {
        if (state.getExtList() != null) {
          Object extItem = null;
          if (state.getExtList().isInteger(extListItem)) {
            extItem = state.getExtList().getInteger(extListItem);
          } else {
            extItem = state.getExtList().getString(extListItem);
          }

          if (extItem != null) {
            boolean extCheck = false;
            if (extItem instanceof Integer) {
              extCheck = state.getExtList().getBooleanFromNotEqualInt(extListItem, 0);
            } else if (extItem.toString() != null) {
              extCheck = true;
            }

            return !state.getExtList().isSuppressAgentLogin() && state.getSessionManager().isAgentLoggedIn() && extCheck;
          }
        }

        return false;
      }
    };
  }

  /**
   * Visible when getBooleanFromInt for the key, with default 0, returns false.
   */
  public static LoadingRequirement createExtList(final ExtListEnum extListItem) {
    return new LoadingRequirement() {
      @Override
      public boolean isVisible(AppState state) {
        return !state.getExtList().getBooleanFromInt(extListItem, 0);
      }
    };
  }

  /**
   * Visible whenever the key has any string value, including an empty one.
   */
  public static LoadingRequirement createExtListString(final ExtListEnum extListItem) {
    return new LoadingRequirement() {
      @Override
      public boolean isVisible(AppState state) {
        return state.getExtList().getString(extListItem) != null;
      }
    };
  }

  /**
   * Visibility rule evaluated on every list refresh; when called through isVisible, it receives
   * non-null, initialized state.
   */
  public interface LoadingRequirement {
    boolean isVisible(AppState state);
  }

  /**
   * Type returned by getOnClick; the adapter only tests it for null and posts the item's action
   * instead of invoking it.
   */
  public interface NavigationMenuItemClicked {
    boolean onClick(AppState appState, BaseActivity baseContainingActivity, Bundle activityIntentData);
  }
}
