package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class manages a single PKCS#11 token and caches sessions for reuse. For example, a single instance of this
 * class manages one Aladdin SafeNet USB-Token. Session caching is done in a separate session pool. TokenManagers are
 * used by the cryptospi classes to access PKCS#11 tokens.
 */
public class TokenManager {

  // Debugging flag
  private static final boolean DEBUG = false;

  /**
   * Lock guarding the shared module maps usedModulesMap_ and modulesUsageCounterMap_.
   */
  protected static final Object moduleMapsLock_  = new Object();

  /**
   * This map is used as a shared simple module pool: It stores already used module objects to identify further usages
   * of the same module. It should map module objects to itself - this is only used as a utility data structure to be
   * able to recycle already existing Module object instances. Use moduleMapsLock_ to synchronize access.
   */
  protected static final HashMap usedModulesMap_ = new HashMap(4);

  /**
   * This map is used as a shared module usage count: It stores the number of how often a certain module is used so we
   * know when to finalize only when dereferencing the last usage. It should map module objects to Integer objects
   * indicating the current usage. Use moduleMapsLock_ to synchronize access.
   */
  protected static final HashMap modulesUsageCounterMap_ = new HashMap(4);

  /**
   * This map is used as shared slot pool: It stores which slots have already been used by TokenManager objects. It
   * should map module objects to Set objects of used slots. Use usedSlotsMap_ to synchronize access.
   */
  protected static final HashMap usedSlotsMap_ = new HashMap(4);

  /**
   * The used native PKCS#11 module.
   */
  protected Module pkcs11module_;

  /**
   * The path of the PKCS#11 native module in use.
   */
  protected String pkcs11ModulePath_;

  /**
   * The PKCS#11 IAIKPkcs11 token provider in use.
   */
  protected IAIKPkcs11 myProvider_;

  /**
   * The slot managed by this TokenManager.
   */
  protected Slot slot_;

  /**
   * Pool of session that are read only.
   */
  protected LinkedList sessionROPool_;

  /**
   * Pool of session that are read only; these sessions are locked and are intended to be used for cryptographic
   * operations only.
   */
  protected LinkedList lockedSessionROPool_;

  /**
   * Pool of session that are read write.
   */
  protected LinkedList sessionRWPool_;

  /**
   * Maximum number of session allowed to be in the session pool at a time.
   */
  protected int sessionPoolMaxSize_;

  /**
   * Keeps track of how many sessions are open in total.
   */
  protected int openSessions_;

  /**
   * Keep track of how many sessions totally have been opened.
   */
  protected int openedSessionsTotal_;

  /**
   * Keeps track of how many sessions are in the pool.
   */
  protected int sessionsInPool_;

  /**
   * A map that keeps track of how many process a session is occupied in order to prevent its closing.
   */
  protected Map sessionCloseLockCounts_ = new HashMap(4);

  /**
   * A set that keeps track of all sessions that are to be closed once their close lock is released.
   */
  protected Set sessionsToBeClosed_ = new HashSet(4);

  /**
   * A set in which references (via SoftReference) of the TokenKeyStoreSpi are stored that are registered at this
   * TokenManager.
   */
  protected Set keyStores_ = new HashSet(4);

  /**
   * Knowledge about whether the token is a removable one which needs to be inserted to be used.
   */
  boolean isRemovable_;

  /**
   * only used on non-removable devices to cache the MechanismInfo objects of the supported Mechanisms of this
   * TokenManagers.
   */
  Map cachedMechanismInfos_;

  /**
   * Instance is finalized?
   */
  private boolean isFinalized_;

  /**
   * Constructor of a new TokenManager.
   * 
   * @param myProvider
   *          This is the provider the TokenManager object belongs to.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If the PKCS#11 module could not be initialized or has already been initialized but may not be.
   * @exception java.io.IOException
   *              If an I/O error occurred.
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception
   *              If something else went wrong.
   */
  public TokenManager(IAIKPkcs11 myProvider) throws IOException, TokenException, IAIKPkcs11Exception {
    // remember the provider,for which we work
    if (myProvider == null) {
      throw new NullPointerException("Argument \"myProvider\" must not be null");
    }
    myProvider_ = myProvider;

    // the configuration properties of the provider
    Properties properties = myProvider_.getProperties();

    // get native PKCS#11 module name from properties
    String pkcs11ModulePath = properties.getProperty("PKCS11_NATIVE_MODULE");
    if (pkcs11ModulePath == null) {
      throw new IAIKPkcs11Exception(
          "Required PKCS11_NATIVE_MODULE property has not been configured; e.g. check if properties files are in the CLASSPATH.");
    }

    // this is the configured slot id (might be "" or null)
    String slotIDStr = properties.getProperty("SLOT_ID");

    // now get the corresponding Module instance from
    // the native PKCS11 module
    Module pkcs11module = Module.getInstance(pkcs11ModulePath);

    // initialize the module -- our synchronization strategy for module creation
    synchronized (moduleMapsLock_) {
      // Do we already have a corresponding module?
      Module myPkcs11module = (Module) usedModulesMap_.get(pkcs11module);
      // usedModulesMap_ is keyed by Module equality, so a new instance for an already registered
      // library is swapped for the registered one. All managers of one library then share the
      // object whose usage count and initialization state are tracked here.
      if (myPkcs11module != null) {
        // reuse existing module
        pkcs11module = myPkcs11module;
      } else {
        // put the new module we have into the map of used modules
        usedModulesMap_.put(pkcs11module, pkcs11module);
      }

      // now we have a module to use
      Integer usageCount = (Integer) modulesUsageCounterMap_.get(pkcs11module);
      // Only the first user initializes the module. A count of 0 left by the static
      // getModule(Properties) also skips this branch, so a module it initialized is not
      // initialized again and its count simply rises to 1.
      if (usageCount == null) {
        // Another unused module to be initialized?
        String moduleParamsStr = myProvider_.getModuleInitializationParameters();
        DefaultInitializeArgs sharedInitializationParameters = null;

        if (moduleParamsStr == null) {
          if (myProvider_.isMultiThreadInit()) {
            sharedInitializationParameters = new DefaultInitializeArgs(null, false, true);
          } else {
            sharedInitializationParameters = null;
          }
        } else {
          // pass the UTF-8 encoded module parameters in the reserved field
          sharedInitializationParameters = new DefaultInitializeArgs();
          byte[] moduleParamsBytes = moduleParamsStr.getBytes("UTF-8");
          // The buffer is nine bytes longer than the encoded parameters, and those trailing bytes
          // stay zero. For example, "abc" gives a 12-byte reserved field with bytes 3 to 11 zero.
          byte[] sharedInitArgs = new byte[moduleParamsBytes.length + 9];
          System.arraycopy(moduleParamsBytes, 0, sharedInitArgs, 0, moduleParamsBytes.length);
          sharedInitializationParameters.setReserved(sharedInitArgs);
        }

        try {
          pkcs11module.initialize(sharedInitializationParameters);
        } catch (PKCS11Exception ex) {
          // An already initialized library is tolerated unless the provider's already-initialized
          // action is "exception". Every other PKCS#11 error leaves the constructor.
          if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
            throw ex;
          } else {
            String action = myProvider_.getModuleAlreadyInitialized();
            if (action.equals("exception")) {
              throw ex;
            }
          }
        }
        usageCount = new Integer(1);
      } else {
        // this is a further usage
        usageCount = new Integer(usageCount.intValue() + 1);
      }

      // remember the current usage of this module
      modulesUsageCounterMap_.put(pkcs11module, usageCount);
    }

    long mySlotID = 0;

    // Slot bookkeeping uses its own lock, separate from moduleMapsLock_, and is keyed by the
    // shared module instance chosen above.
    synchronized (usedSlotsMap_) {
      // get Set of used slots for this module
      Set myUsedSlotSet = (Set) usedSlotsMap_.get(pkcs11module);
      if (myUsedSlotSet == null) {
        myUsedSlotSet = new HashSet();
        usedSlotsMap_.put(pkcs11module, myUsedSlotSet);
      }

      // prevent slot collisions
      if ((slotIDStr == null) || slotIDStr.equals("")) {
        // find the first slot for the first token found
        Slot[] slots = pkcs11module.getSlotList(true);
        // Without a configured SLOT_ID, a manager only takes a slot that no other manager of this
        // module holds. It tries a slot with a token present first, then any slot; if none is
        // left, that is an error.
        if (slots.length > 0) {
          for (int i = 0; i < slots.length; i++) {
            if (!myUsedSlotSet.contains(slots[i])) {
              slot_ = slots[i];
              break;
            }
          }
        }

        // last chance: search slot w/o token present
        if (slot_ == null) {
          slots = pkcs11module.getSlotList(false);
          if (slots.length > 0) {
            for (int i = 0; i < slots.length; i++) {
              if (!myUsedSlotSet.contains(slots[i])) {
                slot_ = slots[i];
                break;
              }
            }
          }
        }

        if (slot_ == null) {
          throw new IAIKPkcs11Exception("No unused slot found for this module: " + pkcs11module);
        }
      } else {
        // all slots, with or without token present
        Slot[] allSlots = pkcs11module.getSlotList(false);
        // A bracketed value is an index into the full slot list, and any other value is a numeric
        // slot ID. Content that is not a number throws NumberFormatException from the parse.
        if (slotIDStr.startsWith("[") && slotIDStr.endsWith("]")) {
          // it refers to an index of all available slots,
          // e.g. [1] selects the second slot
          int slotIndex = Integer.parseInt(slotIDStr.substring(1, slotIDStr.length() - 1));
          if ((slotIndex < 0) || (slotIndex >= allSlots.length)) {
            throw new IAIKPkcs11Exception("The specified slot index is invalid.");
          }
          mySlotID = allSlots[slotIndex].getSlotID();
        } else {
          // we are given the slot id
          mySlotID = Long.parseLong(slotIDStr);
        }

        // search in the used slots
        Iterator usedSlots = myUsedSlotSet.iterator();
        // A configured slot may already be held by another manager. Its Slot object is then reused
        // rather than the fresh one from getSlotList, so both managers synchronize on the same
        // instance in loginUser, logout and setUserPIN.
        while (usedSlots.hasNext()) {
          Slot mySlot = (Slot) usedSlots.next();
          if (mySlot.getSlotID() == mySlotID) {
            slot_ = mySlot;
            break;
          }
        }
        // search in the free slots
        if (slot_ == null) { // we haven't found it yet
          for (int i = 0; i < allSlots.length; i++) {
            if (allSlots[i].getSlotID() == mySlotID) {
              slot_ = allSlots[i];
              break;
            }
          }
        }

        if (slot_ == null) {
          throw new IAIKPkcs11Exception("Slot with the configured ID " + mySlotID + " not found.");
        }
      }

      // A shared configured slot is recorded only once, since this is a set.
      myUsedSlotSet.add(slot_);
    }

    // no config error occurred
    // get knowledge about the token type
    isRemovable_ = slot_.getSlotInfo().isRemovableDevice();

    // remember that we want to use the token for this slot
    // we make our remaining configuration
    pkcs11ModulePath_ = pkcs11ModulePath;
    pkcs11module_ = pkcs11module;

    sessionROPool_ = new LinkedList();
    lockedSessionROPool_ = new LinkedList();
    sessionRWPool_ = new LinkedList();
    // A maximum of 0 makes disposeSession close every returned session instead of pooling it.
    sessionPoolMaxSize_ = myProvider_.getSessionPoolMaxSize();
  }

  /**
   * Avoids the closing of a session until releaseSessioncloseLock is called. This prevents that a certain session is
   * closed by one TokenKeyStore while another TokenKeyStore is just running a cryptographic operation on the same
   * session, because two TokenKeyStoreSpi objects access disjunctive parts of a single shared TokenManager/Session
   * pool. You must make sure to call releaseSessionCloseLock in a finally-clause.
   * 
   * @param session
   *          the session that should not be closed and must not be used elsewhere without lock before closing.
   */
  public void acquireSessionCloseLock(Session session) {
    // synchronize access; another KeyStore may just be executing
    // releaseSessionCloseLock() with the same session
    synchronized (sessionCloseLockCounts_) {
      // Counts are kept per Session key. Each acquire needs exactly one matching release before
      // the session can be closed.
      Integer usages = (Integer) sessionCloseLockCounts_.get(session);
      int intUsages = 1;

      if (usages != null) {
        intUsages = usages.intValue() + 1;
      }

      usages = new Integer(intUsages);

      sessionCloseLockCounts_.put(session, usages);
    }
  }

  /**
   * If a new TokenKeyStoreSpi is created and utilizes this TokenManager, register it here. Each call of
   * notifyKeyStores() will notify those KeyStore objects about changes in token content, e.g. login or logout actions
   * or generation of new keys and certificates.
   * 
   * @param keyStore
   *          the KeyStore that wants to get notifications when token contents change.
   */
  protected void addKeyStoreReference(TokenKeyStoreSpi keyStore) {
    synchronized (keyStores_) {
      // A soft reference lets an unused key store be collected, and cleared references are pruned
      // in notifyKeyStores. References compare by identity, so registering the same key store
      // twice adds two entries.
      keyStores_.add(new SoftReference(keyStore));
    }
  }

  /**
   * Clears the session pools. All pooled sessions will be closed if closeSessions is true and the session pools are
   * cleared. This method needs only to be called when using token working in not exclusive mode to force token
   * re-enumeration.
   * 
   * @param closeSessions
   *          tells if closing all pooled sessions.
   */
  public void clearSessionPool(boolean closeSessions) {
    // The lock order RO pool, locked RO pool, RW pool is the same in disposeSession and
    // getSession; keep it that way to avoid deadlock.
    synchronized (sessionROPool_) {
      // lock the locked session pool
      synchronized (lockedSessionROPool_) {
        // lock the read-write session pool
        synchronized (sessionRWPool_) {
          // close all sessions
          if (closeSessions) {
            // closeSession only marks sessions that hold a close lock. Those are closed when their
            // last lock is released, even though they leave the pool here.
            for (Iterator iter = sessionROPool_.iterator(); iter.hasNext();)
              closeSession((Session) iter.next());

            for (Iterator iter = lockedSessionROPool_.iterator(); iter.hasNext();)
              closeSession((Session) iter.next());

            for (Iterator iter = sessionRWPool_.iterator(); iter.hasNext();)
              closeSession((Session) iter.next());
          }

          // clear the sessions pools
          sessionROPool_.clear();
          lockedSessionROPool_.clear();
          sessionRWPool_.clear();

          // reset the sessions counter
          sessionsInPool_ = 0;
        }
      }
    }
  }

  /**
   * Close the Session handle and update the internal number of open sessions accordingly. This object can be safely
   * called even if the session has been closed previously by another process.
   * 
   * @param session
   *          The open Session.
   */
  public void closeSession(Session session) {
    // Checking and marking run under sessionCloseLockCounts_, the same monitor
    // releaseSessionCloseLock holds. So a session cannot lose its last lock between the check and
    // setToBeClosed.
    if (session != null) {
      // no lock may be released between the check and the marking
      synchronized (sessionCloseLockCounts_) {
        // close the session now or remember this session has to be closed
        if (isSessionCloseLocked(session)) {
          setToBeClosed(session);
        }
        // the session is no more in use, we can close it now
        else {
          closeSessionNow(session);
        }
      }
    }
  }

  /**
   * Override this method to allow sessions closing to be extended.
   * 
   * @param session
   *          The open session.
   */
  protected void closeSessionNow(Session session) {

    if (session != null) {
      try {
        // This bypasses the close-lock check, so callers must have checked it. A TokenException is
        // swallowed and leaves openSessions_ unchanged; only a successful close decrements it.
        session.closeSession();
        --openSessions_;
      } catch (TokenException e) {
        // assume this is due to the fact that the token has been removed the session is already closed
      }
    }
  }

  /**
   * Put a session back to the free sessions pool.
   * 
   * @param session
   *          The Session handle.
   */
  public void disposeSession(Session session) {
    if (session != null) {
      try {
        // Querying the session info first detects a stale handle. A TokenException then closes the
        // session instead of pooling it.
        SessionInfo sessionInfo = session.getSessionInfo();
        // lock the open session pool
        synchronized (sessionROPool_) {
          // lock the locked session pool
          synchronized (lockedSessionROPool_) {
            // lock the read-write session pool
            synchronized (sessionRWPool_) {
              // only keep a limited number of sessions
              if (sessionROPool_.size() + sessionRWPool_.size() < sessionPoolMaxSize_) {
                // Read-only sessions under a close lock go to the locked pool, which getSession
                // hands out last unless preferLocked is set.
                if (sessionInfo.isRwSession()) {
                  sessionRWPool_.addLast(session);
                  ++sessionsInPool_;
                } else {
                  // put disposed sessions at the end of the read-only session pools
                  if (isSessionCloseLocked(session)) {
                    lockedSessionROPool_.addLast(session);
                  } else {
                    sessionROPool_.addLast(session);
                  }
                  ++sessionsInPool_;
                }
              } else {
                closeSession(session);
              }
            }
          }
        }
      } catch (TokenException ex) {
        // assume the session has been invalidated; right now, this is as far as we can get with the PKCS#11 API.
        closeSession(session);
      }
    }
  }

  /**
   * Releases this TokenManager's usage of the shared module and finalizes the module when it is no longer used.
   * 
   * @exception Throwable
   *              If finalizing the module fails.
   */
  public synchronized void finalize() throws Throwable {
    // The flag makes a second call a no-op, for example an explicit call followed by garbage
    // collection, so the slot is freed and the usage count decremented only once.
    if (!isFinalized_) {
      isFinalized_ = true;

      // free the slot, so that a new TokenManager without a configured slot ID can take it
      synchronized (usedSlotsMap_) {
        Set usedSlotSet = (Set) usedSlotsMap_.get(pkcs11module_);
        if (usedSlotSet != null) {
          usedSlotSet.remove(slot_);
        }
      }

      // now the module initialization/finalization is synchronized;
      // this prevents simultaneous initialization of two module objects
      // standing for the same PKCS#11 module
      synchronized (TokenManager.moduleMapsLock_) {
        // the utilize module counting variables
        Integer usageCount = (Integer) modulesUsageCounterMap_.get(pkcs11module_);
        if (usageCount != null) {
          // A count of 1 or 0 is the last usage; 0 means the module was registered only by
          // getModule(Properties). The module then leaves both maps and is finalized, and a
          // PKCS11Exception from that finalize propagates, unlike in the branch below.
          int usages = usageCount.intValue();
          // is this the last usage?
          if (usages > 1) {
            // dereference a usage
            --usages;
            modulesUsageCounterMap_.put(pkcs11module_, new Integer(usages));
          } else {
            // YES this is the last usage, no more owners
            // we need to free also the reference from the
            // global map of all used modules, so that this
            // Object becomes unreferenced

            // now delete references to this module instance
            modulesUsageCounterMap_.remove(pkcs11module_);
            // free it in the used modules map
            usedModulesMap_.remove(pkcs11module_);
            // finalize
            pkcs11module_.finalize(null);
          }
        } else {
          // unexpected but possible: never initialized
          // free it in the used modules map
          usedModulesMap_.remove(pkcs11module_);
          try {
            // finalize
            pkcs11module_.finalize(null);
          } catch (PKCS11Exception ex) {
            // ignore, nothing we can do about it!
          }
        }
      }
      super.finalize();
    }
  }

  /**
   * Returns a work instance of TokenKeyStore that should be stored in the keystore variable of the TokenKeyStore class.
   * This utilizes and uses the object it is called from, this TokenManager.
   * 
   * @return TokenKeyStore the work instance of TokenKeyStore
   */
  public TokenKeyStore getKeyStore() {
    TokenKeyStoreSpi keyStoreSPI = new TokenKeyStoreSpi(this);
    return new TokenKeyStore(keyStoreSPI, myProvider_, TokenKeyStoreSpi.KEY_STORE_TYPE);
  }

  /**
   * Returns the MechanismInfo object of the given Mechanism. If no Mechanism is supported on the token, null may return
   * for the MechanismInfo. This MechanismInfo must not be modified as it may be stored in a cache and reused for other
   * purposes.
   * 
   * @param mechanism
   *          The Mechanism for which the MechanismInfo object should be returned.
   */
  MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    // The mechanism list is checked first, so an unsupported mechanism yields null rather than a
    // query for its info.
    if (isRemovable_) { // the token may change, so query it directly
      Token slotToken = getToken();
      if (slotToken != null) {
        Mechanism[] internalMechanisms = slotToken.getMechanismList();
        for (int i = 0; i < internalMechanisms.length; i++) {
          if (mechanism.equals(internalMechanisms[i])) {
            return slotToken.getMechanismInfo(mechanism);
          }
        }
      }
      return null;
    } else {
      // use the cached MechanismInfo objects
      Map myMechanismInfoMap = getMechanismInfoMap();

      // Returns null for a mechanism the token does not list.
      return (MechanismInfo) myMechanismInfoMap.get(mechanism);
    }
  }

  /**
   * Returns a Map with all Mechanism objects supported by the token that points to their corresponding MechanismInfo
   * objects. This map may not be modified as it may be cached by this class.
   * 
   * @return a Map mapping Mechanism object to their MechanismInfo objects.
   */
  Map getMechanismInfoMap() throws TokenException {

    // The map is built once and never refreshed, so it is only used for non-removable tokens.
    // Without synchronization two threads may both build it; each map is complete, and the last
    // assignment stays.
    if (cachedMechanismInfos_ == null) { // just cache once, if not cached
      Map mechanismInfos = new HashMap();

      // remember which mechanisms and their infos are supported
      Token slotToken = getToken();
      Mechanism[] mechanisms = slotToken.getMechanismList();
      for (int i = 0; i < mechanisms.length; i++) {
        Mechanism current = mechanisms[i];
        MechanismInfo mechanismInfo = slotToken.getMechanismInfo(current);

        // a digest algorithm doesn't support an encryption or signature
        // operation, so it has no key sizes
        if (mechanismInfo.isDigest() || current.isDigestMechanism()) {
          mechanismInfo.setMaxKeySize(0);
          mechanismInfo.setMinKeySize(0);
        }

        mechanismInfos.put(current, mechanismInfo);
      }
      cachedMechanismInfos_ = mechanismInfos;
    }
    return cachedMechanismInfos_;
  }

  /**
   * Returns the Module used by this TokenManager.
   * 
   * @return the Module that is accessed by this TokenManager
   */
  public Module getModule() {
    return pkcs11module_;
  }

  /**
   * Returns the corresponding module by using its internal map.
   * 
   * @param properties
   *          includes the module path and its initialization parameters.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If the PKCS#11 module could not be initialized or has already been initialized but may not be.
   * @exception java.io.IOException
   *              If an I/O error occurred.
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception
   *              If something else went wrong.
   * @return the shared module instance.
   */
  static Module getModule(Properties properties) throws TokenException, IOException, IAIKPkcs11Exception {

    String pkcs11ModulePath = properties.getProperty("PKCS11_NATIVE_MODULE");
    if (pkcs11ModulePath == null) {
      throw new IAIKPkcs11Exception(
          "Required PKCS11_NATIVE_MODULE property has not been configured; e.g. check if properties files are in the CLASSPATH.");
    }

    // now get the corresponding Module instance from
    // the native PKCS11 module
    Module pkcs11module = Module.getInstance(pkcs11ModulePath);

    // initialize the module -- our synchronization strategy for module
    // creation
    synchronized (moduleMapsLock_) {
      // Do we already have a corresponding module?
      Module myModule = (Module) usedModulesMap_.get(pkcs11module);
      if (myModule != null) {
        // reuse existing module
        pkcs11module = myModule;
      } else {
        // put the new module we have into the map of used modules
        usedModulesMap_.put(pkcs11module, pkcs11module);
      }

      // now we have a module to use
      Integer usageCount = (Integer) modulesUsageCounterMap_.get(pkcs11module);
      if (usageCount == null) {
        // Another unused module to be initialized?
        String moduleParamsStr = properties.getProperty("MODULE_INITIALIZATION_PARAMETERS", null);
        DefaultInitializeArgs sharedInitializationParameters = null;

        if (moduleParamsStr == null) {
          // MULTI_THREAD_INIT defaults to "true". Any value other than "true", ignoring case,
          // counts as false.
          boolean multiThreadInit = Boolean.valueOf(properties.getProperty("MULTI_THREAD_INIT", "true")).booleanValue();
          if (multiThreadInit) {
            sharedInitializationParameters = new DefaultInitializeArgs(null, false, true);
          } else {
            sharedInitializationParameters = null;
          }
        } else {
          // pass the UTF-8 encoded module parameters in the reserved field
          sharedInitializationParameters = new DefaultInitializeArgs();
          byte[] moduleParamsBytes = moduleParamsStr.getBytes("UTF-8");
          byte[] sharedInitArgs = new byte[moduleParamsBytes.length + 9];
          System.arraycopy(moduleParamsBytes, 0, sharedInitArgs, 0, moduleParamsBytes.length);
          sharedInitializationParameters.setReserved(sharedInitArgs);
        }

        try {
          pkcs11module.initialize(sharedInitializationParameters);
        } catch (PKCS11Exception ex) {
          if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
            throw ex;
          } else {
            // Unlike the constructor, which asks the provider, this reads the action straight from
            // the properties and defaults to "ignore".
            String action = properties.getProperty("MODULE_ALREADY_INITIALIZED", "ignore");
            if (action.equals("exception")) {
              throw ex;
            }
          }
        }
        // register the initialized module without counting a usage
        usageCount = new Integer(0);
        // A count of 0 marks the module as initialized but without an owner. The next TokenManager
        // constructor raises it to 1 and skips initialization.
        modulesUsageCounterMap_.put(pkcs11module, usageCount);
      }
    }

    return pkcs11module;
  }

  /**
   * Returns the path of the PKCS#11 native module in use.
   * 
   * @return The path of the PKCS#11 native module in use.
   */
  public String getModulePath() {
    return pkcs11ModulePath_;
  }

  /**
   * Returns the provider for this cryptoki.
   * 
   * @return Provider The provider owning this TokenManager.
   */
  public IAIKPkcs11 getProvider() {
    return myProvider_;
  }

  /**
   * Returns an open session attached to a slot, associated with the token.
   * 
   * @param write
   *          Specifies whether the session will be used for read/write operations or only for read-only operations.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              Indicates an error on the token side (PKCS#11 error).
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11TokenUnavailableException
   *              Indicates that the token is not available.
   * @return the new in the token opened and ready-to-use session.
   */
  public Session getSession(boolean write) throws TokenException, IAIKPkcs11TokenUnavailableException {
    return getSession(write, false);
  }

  /**
   * Returns an open session attached to a slot, associated with the token.
   * 
   * @param write
   *          Specifies whether the session will be used for read/write operations or only for read-only operations.
   * @param preferLocked
   *          Specifies whether a session from the locked-session-pool should be utilized.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              Indicates an error on the token side (PKCS#11 error).
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11TokenUnavailableException
   *              Indicates that the token is not available.
   * @return the new in the token opened and ready-to-use session.
   */
  public Session getSession(boolean write, boolean preferLocked) throws TokenException,
      IAIKPkcs11TokenUnavailableException {
    // select the session pool
    Token token = slot_.getToken();

    // A null token means none is present. Pooled sessions are then dropped without being closed,
    // and the token-unavailable exception is thrown.
    if (token != null) {
      Session session = null;

      do {
        if (!write) {
          synchronized (sessionROPool_) {
            synchronized (lockedSessionROPool_)
            {
              // Locked sessions are taken first only on request; otherwise they are used only when
              // the plain read-only pool is empty. Read-only requests never draw from the RW pool.
              if (preferLocked && lockedSessionROPool_.size() > 0) // try this first
              {
                session = (Session) lockedSessionROPool_.removeFirst();
                --sessionsInPool_;
              } else if (sessionROPool_.size() > 0) {
                session = (Session) sessionROPool_.removeFirst();
                --sessionsInPool_;
              } else if (lockedSessionROPool_.size() > 0) {
                session = (Session) lockedSessionROPool_.removeFirst();
                --sessionsInPool_;
              } else {
                // no usable session found in the pool, create a new one
                session = token.openSession(true, write, null, null);
                ++openSessions_;
                ++openedSessionsTotal_;
              }
            }
          }
        } else {
          synchronized (sessionRWPool_) {
            if (sessionRWPool_.size() > 0) {
              session = (Session) sessionRWPool_.removeFirst();
              --sessionsInPool_;
            } else {
              // The first argument requests a serial session, which PKCS#11 requires for every
              // session.
              session = token.openSession(true, write, null, null);
              ++openSessions_;
              ++openedSessionsTotal_;
            }
          }
        }

        // just check if the session handle is already invalid or the token has been
        // removed - in either case clear the session pool
        try {
          // A pooled handle may have gone stale, for example after token removal. On failure every
          // pool is closed and cleared and the loop tries again, so the next pass opens a new
          // session.
          session.getSessionInfo();
        } catch (TokenException ex) {
          // could not retrieve session info; assume invalid session handle
          // clear the session pool
          clearSessionPool(true);

          // try again: go on...
          session = null;
        }
      } while (session == null);
      return session;
    } else {
      // the session pool is invalid, because the token has been removed
      clearSessionPool(false);

      throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
    }
  }

  /**
   * Obtains the Slot that this TokenManager knows.
   * 
   * @return iaik.pkcs.pkcs11.Slot The Slot.
   */
  public Slot getSlot() {
    return slot_;
  }

  /**
   * Obtains the Token that that this TokenManager knows.
   * 
   * @return iaik.pkcs.pkcs11.Token The Token this TokenManager accesses.
   */
  public Token getToken() throws TokenException {
    return slot_.getToken();
  }

  /**
   * Returns true if the Mechanism represented by mechanism is supported with the MechanismInfo mechanismInfo.
   * mechanismInfo may be null to indicate that any MechanismInfo for the mechanism is accepted.
   * 
   * @param mechanism
   *          The desired mechanism.
   * @param mechanismInfo
   *          The MechanismInfo for the desired mechanism.
   * @return true if the token is present and supports the mechanism with the given features.
   */
  public boolean isMechanismFeatureSupported(Mechanism mechanism, MechanismInfo mechanismInfo)
      throws TokenException {
    if (mechanism == null) {
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    }

    Token token = getToken();

    if (token != null) {
      MechanismInfo myMechanismInfo = getMechanismInfo(mechanism);

      // A null mechanismInfo argument accepts any features, as long as the token lists the
      // mechanism.
      return
      // is the mechanism supported?
      (myMechanismInfo != null) &&
      // do the mechanism features support the required features?
          (mechanismInfo == null || myMechanismInfo.supports(mechanismInfo));
    } else {
      return false;
    }
  }

  /**
   * Returns true if one of the Mechanism objects in <CODE>mechanisms</CODE> is supported with any MechanismInfo object
   * in <CODE>mechanismInfos</CODE>.<br>
   * <CODE>mechanismInfos</CODE> is an array of array of MechanismInfo; this array must of the same size as
   * <CODE>mechanisms</CODE>. If an entry of an inner array is null, any supported MechanismInfo will be accepted (for
   * this Mechanism).
   * 
   * @param mechanisms
   *          The desired mechanisms.
   * @param mechanismInfos
   *          The desired MechanismInfo objects.
   * @exception TokenException
   *              If the token throws an exception
   */
  public boolean isMechanismFeatureSupported(Mechanism[] mechanisms, MechanismInfo[][] mechanismInfos)
      throws TokenException {
    if (mechanisms == null) {
      throw new NullPointerException("Argument \"mechanisms\" must not be null.");
    }
    if (mechanismInfos == null) {
      throw new NullPointerException("Argument \"mechanismFeatures\" must not be null.");
    }
    if (mechanisms.length != mechanismInfos.length) {
      throw new NullPointerException("The lengths of  \"mechanisms\" and \"mechanismFeatures\" must match.");
    }

    Token slotToken = getToken();

    if (slotToken != null) {
      // An empty request counts as supported, but only when a token is present.
      if (mechanisms.length == 0) {
        return true;
      }

      if (isRemovable_) { // the token may change, so query it directly

        Mechanism[] slMechanisms = slotToken.getMechanismList();
        // place internal mechanisms in a set allowing fast lookup of the mechanisms
        Set slMechanismSet = new HashSet(slMechanisms.length);
        slMechanismSet.addAll(Arrays.asList(slMechanisms));

        // go through the desired array of mechanisms...
        for (int i = 0; i < mechanisms.length; i++) {
          // The result is true as soon as any mechanism matches any of its infos, an OR over all
          // pairs. A supported mechanism with an empty inner array never matches. For example,
          // mechanisms {A, B} with infos {{x}, {null}} gives true whenever B is listed, whatever A
          // supports.
          if (slMechanismSet.contains(mechanisms[i])) { // mechanism supported?
            for (int k = 0; k < mechanismInfos[i].length; k++) { // check each MechanismInfo found
              // The info is queried for each inner entry and adjusted like the cached infos, so
              // both branches compare against the same digest key sizes.
              MechanismInfo mInfo = slotToken.getMechanismInfo(mechanisms[i]);
              // a digest algorithm doesn't support an encryption or signature
              // operation, so it has no key sizes
              if (mInfo.isDigest() || mechanisms[i].isDigestMechanism()) {
                mInfo.setMaxKeySize(0);
                mInfo.setMinKeySize(0);
              }
              if ((mechanismInfos[i][k] == null) || mInfo.supports(mechanismInfos[i][k])) {
                return true;
              }
            }
          }
        }
        return false;
      } else { // only use the token's cached MechanismInfo objects
        Map myMechanismInfoMap = getMechanismInfoMap();

        // go through the desired array of mechanisms...
        for (int i = 0; i < mechanisms.length; i++) {
          // get the token mechanism info for this Mechanism
          MechanismInfo slMechanismInfo = (MechanismInfo) myMechanismInfoMap.get(mechanisms[i]);
          if (slMechanismInfo != null) { // mechanism supported?
            for (int k = 0; k < mechanismInfos[i].length; k++) { // check each MechanismInfo found
              MechanismInfo mInfo = mechanismInfos[i][k];
              // the null test is important because the caller may
              // simply want to know if an algorithm is supported regardless of
              // the remaining algorithm properties contained in the MechanismInfo
              // such as e.g. if the algorithm supports encryption
              if ((mInfo == null) || slMechanismInfo.supports(mInfo)) {
                return true;
              }
            }
          }
        }

        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Check whether the token is a removable device that needs to be inserted in order to be used.
   * 
   * @return true if it is a removable device.
   */
  public boolean isRemovable() {
    return isRemovable_;
  }

  /**
   * Tests whether a this TokenManager is currently not allowed to close the session, because a process is holding a a
   * shared session (e.g. executing cryptographic operations on this session. If true this prevents that a certain
   * session is closed by one TokenKeyStore while another TokenKeyStore is just running a cryptographic operation on the
   * same session, because two TokenKeyStoreSpi objects access disjunctive parts of a single shared TokenManager/Session
   * pool.
   * 
   * @param session
   *          the session to check.
   * @return true is session is currently locked and must not be closed.
   */
  public boolean isSessionCloseLocked(Session session) {
    boolean result;

    // synchronize access; another KeyStore may just be executing
    // releaseSessionCloseLock() with the same session
    synchronized (sessionCloseLockCounts_) {
      // An entry exists only while the count is at least 1, because releaseSessionCloseLock
      // removes it at the last release.
      result = sessionCloseLockCounts_.get(session) != null;
    }

    return result;
  }

  /**
   * This method will return true, if the session has been marked to be closed once its close lock is released.
   * 
   * @param session
   *          the session to check.
   * @return true if session is to be closed
   */
  protected boolean isToBeClosed(Session session) {
    boolean result;

    if (session != null) {
      synchronized (sessionsToBeClosed_) {
        result = sessionsToBeClosed_.contains(session);
      }
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Checks, whether the corresponding token is present in the reader.
   * 
   * @return true, if token is in the reader.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If the token threw some exception ...
   */
  public boolean isTokenPresent() throws TokenException {
    return slot_.getSlotInfo().isTokenPresent();
  }

  /**
   * Makes sure there is a login on the token. Returns true in case a real login was executed, false if the given
   * session already is in a user state.
   * 
   * @param reopenedSession
   *          the current open session to check for a login.
   * @param password
   *          the PIN to unlock the token. If null, an attempt to obtain the PIN from the provider is made.
   * @return true if TokenManager actually logged in.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If the PKCS#11 library threw some exception ...
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException
   *              If the authentication process of the user has been canceled ...
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException
   *              If there is no valid logged user on the token, e.g. due to a wrong PIN.
   */
  public boolean loginUser(Session reopenedSession, char[] password) throws TokenException,
      IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {
    boolean loginNeeded;

    // Synchronizing on the slot makes the check and the login atomic for all managers sharing this
    // Slot instance. The login state is read from the given session only.
    synchronized (slot_) {
      if (reopenedSession != null) {
        // check if already there is a logged-in state
        State currentState = reopenedSession.getSessionInfo().getState();
        loginNeeded = !(currentState.equals(State.RO_USER_FUNCTIONS) || currentState
            .equals(State.RW_USER_FUNCTIONS));
      } else {
        // we have no session, anyway we must login
        loginNeeded = true;
      }

      // A session already in a user state returns false without touching the PIN or the key
      // stores.
      if (loginNeeded) {
        if (password == null) {
          // assume we do not have a password and have to obtain
          // it from the provider object
          password = getProvider().getUserPIN();
        }

        // login
        getProvider().getLoginManager().loginUser(this, reopenedSession, password);

        // inform KeyStore objects that content has been changed
        // (private keys and certificates if login has changed)
        notifyKeyStores();
      }
    }

    return loginNeeded;
  }

  /**
   * Performs a logout on the current session. If multiple session are open this returns all of them to the non-authorized
   * state for the entire token.
   * 
   * @param session The session to log out from. This parameter may be <CODE>null</CODE> for compatibility reasons.
   * 
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If the PKCS#11 library threw some exception ...
   */
  public void logout(Session session) throws TokenException {
    synchronized (slot_) {
      getProvider().getLoginManager().logout(this, session);
      notifyKeyStores();
    }
  }

  /**
   * Performs a login on the current session in case the token requires one and none is made yet. Returns true in case
   * a real login was executed, false if not. Use this method in methods that need to authorize the access to a token to
   * provide access to write objects or read private objects, so the KeyStore has access to all objects after making
   * the session authorized.
   * 
   * @param session
   *          The Session obtain the authorization on (with login).
   * @param password
   *          The password for the owner of the Token.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If the PKCS#11 library threw some exception ...
   * @return true if login was made, false if not (because not required or previously logged-in)
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11TokenUnavailableException
   *              If the required token is unavailable.
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException
   *              if the password is invalid.
   */
  public boolean makeAuthorizedSession(Session session, char[] password) throws TokenException,
      IAIKPkcs11TokenUnavailableException, IAIKPkcs11AuthenticationException {
    boolean loggedIn = false;

    if (session == null) {
      throw new NullPointerException("Argument \"session\" must not be null.");
    }

    // Returns false without logging in when the token does not require a login.
    if (slot_.getToken() != null) {
      // if the token requires login and we are not logged in yet do so now
      if (slot_.getToken().getTokenInfo().isLoginRequired()) {
        loggedIn = loginUser(session, password);
      } else {
        loggedIn = false;
      }
    } else {
      throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
    }

    return loggedIn;
  }

  /**
   * Sets all registered key stores to out of date. Call this method, if the key store during its lifetime has been
   * changed (e.g. login state or private key certificate changes) and need to reload its state from the token.
   */
  public void notifyKeyStores() {
    // synchronize on the internally kept set of keystores
    synchronized (keyStores_) {
      Iterator currKeyStores = keyStores_.iterator();

      while (currKeyStores.hasNext()) {
        // A key store collected by the garbage collector leaves a cleared reference, which is
        // removed here.
        TokenKeyStoreSpi keyStore = (TokenKeyStoreSpi) ((SoftReference) currKeyStores.next()).get();

        if (keyStore == null) {
          currKeyStores.remove();
        } else {
          keyStore.setUpToDate(false);
        }
      }
    }
  }

  /**
   * Releases a lock acquired with acquireSessionCloseLock. If no lock remains and the session has been marked to be
   * closed, it is closed now.
   * 
   * @param session
   *          the session to set free for closing.
   */
  public void releaseSessionCloseLock(Session session) {
    // synchronize access; another KeyStore may just be executing
    // acquireSessionCloseLock() with the same session
    synchronized (sessionCloseLockCounts_) {
      Integer usages = (Integer) sessionCloseLockCounts_.get(session);
      // A release for a session that holds no lock does nothing.
      if (usages != null) {
        int intUsages = usages.intValue();
        // The last release removes the entry before closing, so isSessionCloseLocked reports false
        // afterwards.
        if (intUsages <= 1) {
          sessionCloseLockCounts_.remove(session);

          // check if session is to be closed by another thread
          if (isToBeClosed(session)) {
            // sessionCloseLockCounts_ is held here and isToBeClosed then locks
            // sessionsToBeClosed_. This is the same nesting order as closeSession with
            // setToBeClosed, so a concurrent closeSession cannot mark the session in between.
            closeSessionNow(session);
          }
        } else {
          // dereference...
          --intUsages;
          usages = new Integer(intUsages);
          sessionCloseLockCounts_.put(session, usages);
        }
      }
    }
  }

  /**
   * Indicate that the session should be closed as soon as it is not in exclusive use anymore.
   * 
   * @param session
   *          the session to close later.
   */
  protected void setToBeClosed(Session session) {
    if (session != null) {
      synchronized (sessionsToBeClosed_) {
        sessionsToBeClosed_.add(session);
      }
    }
  }

  /**
   * This sets the user PIN on the token if necessary. Locking on the slot is used to allow only and exactly one thread
   * to change the PIN.
   * 
   * @param session
   *          The Session with openned rights to change the PIN.
   * @param oldUserPIN
   *          The old PIN needed to make authorization.
   * @param newUserPIN
   *          The new PIN to which the PIN should be changed.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If the PKCS#11 library threw some exception ...
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException
   *              if the user canceled the authentication process.
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException
   *              if the old PIN is wrong.
   */
  public void setUserPIN(Session session, char[] oldUserPIN, char[] newUserPIN) throws TokenException,
      IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {
    // prevent token from multithread access
    synchronized (slot_) {
      // A null old PIN is replaced by the PIN the provider supplies, as in loginUser.
      if (oldUserPIN == null) {
        oldUserPIN = getProvider().getUserPIN();
      }

      getProvider().getLoginManager().setUserPIN(this, session, oldUserPIN, newUserPIN);
    }

  }

  /**
   * Returns a human readable string of this token manager -- including its slot and related information.
   * 
   * @return String The human readable string.
   */
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer(256);

    result.append(slot_);
    result.append(Constants.LINE_SEPARATOR);
    result.append("open sessions in session pool: ");
    result.append(openSessions_);
    result.append(Constants.LINE_SEPARATOR);
    result.append("sessions opened in total: ");
    result.append(openedSessionsTotal_);

    return result.toString();
  }

  /**
   * Waits for slot events of the module until an event for the slot of this TokenManager is reported. This method
   * blocks in the native library.
   * 
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If waiting for a slot event without blocking fails.
   */
  public void waitForSlotEvent() throws TokenException {
    try {
      // The blocking wait is left only through a TokenException. The non-blocking loop then
      // returns once an event is reported for this manager's slot.
      while (true) {
        // this is implemented as an endless loop as its is impossible
        // to say if the equals() method should fail if we return with
        // the same Slot instance or not ...

        // This call blocks in native code
        pkcs11module_.waitForSlotEvent(true, null);
      }
    } catch (TokenException ex) {
      // ignore and assume token has been removed, some PKCS#11
      // implementations send more than one slot event ...
      while (true) {
        Slot currSlot = pkcs11module_.waitForSlotEvent(false, null);

        // break, if it's the slot we expect
        if (currSlot.equals(slot_)) {
          break;
        }
      }
    }
  }
}
