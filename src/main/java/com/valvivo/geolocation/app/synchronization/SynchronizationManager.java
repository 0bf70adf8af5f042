/*
 * Keeps the set of accounts that the background sync covers and registers them with the Android
 * sync framework. start rebuilds the set from stored accounts that have homes, adds any given
 * names and calls startSync. startSync makes each account syncable and schedules a 300 s periodic
 * sync. removeAccount and stop undo that registration. A single shared instance holds the account
 * map between calls.
 */
package com.valvivo.geolocation.app.synchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.persistence.DBManager;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Class used to manage the settings required by the background synchronization process.
 */
public class SynchronizationManager {

    /**
     * Keyed by account name, so a repeated name replaces the earlier entry instead of adding a
     * second one.
     */
    private LinkedHashMap<String, Account> accounts; // List of accounts being synced
    private static SynchronizationManager synchronizationManager; // To give unity to this class methods
    private Context context;

    /**
     * Static but assigned in the constructor: authority is the package name and accountType is the
     * package name plus ".account". Both stay unset until getInstance first runs.
     */
    public static String authority;
    public static String accountType;
    private static final String TAG="Synchronization Manager";
    //5 min
    private static final long SYNC_FREQUENCY = 5 * 60;

    private SynchronizationManager(Context context) {
        this.context = context;
        authority = this.context.getPackageName();
        accountType = this.context.getPackageName() + ".account";
        accounts = new LinkedHashMap<String, Account>();
    }

    /**
     * Keeps the context from the first call, and contexts passed later are ignored.
     */
    public static SynchronizationManager getInstance(Context context) {
        if (synchronizationManager == null) {
            synchronizationManager = new SynchronizationManager(context);
        }
        return synchronizationManager;
    }

    public void start(LinkedList<String> addedAccounts) {
        // Rebuilds the tracked set from scratch: stored accounts with at least one home, then the
        // added names, before startSync registers them.
        accounts = new LinkedHashMap<String, Account>();
        DBManager dbManager = DBManager.getInstance(context);
        LinkedList<String> accountsWithData = dbManager.getAccounts();
        String acc;
        for (int i = 0; i < accountsWithData.size(); i++) {
            acc = accountsWithData.get(i);
            if (dbManager.getHomes(acc).size() > 0) {
                SysLog.show(TAG, "GOT HOMES FOR ACCOUNT " + acc);
                accounts.put(acc, new Account(acc, accountType));
            }
        }
        if(addedAccounts != null) {
            for (int i = 0; i < addedAccounts.size(); i++) {
                storeAccount(addedAccounts.get(i));
            }
        }
        startSync();
    }

    /**
     * Periodic syncs are matched by account, authority and extras, so this empty Bundle matches
     * the one used in addPeriodicSync. A null account removes them for every tracked account.
     */
    public void stop(Account account){
        if(account != null){
            ContentResolver.removePeriodicSync(account, authority, new Bundle());
        }
        else{
            LinkedList<Account> temp = new LinkedList<Account>(accounts.values());
            for(int i = 0; i < temp.size(); i++){
                ContentResolver.removePeriodicSync(temp.get(i), authority, new Bundle());
            }
        }
    }

    /**
     * Only records the name. Nothing is registered with the system until startSync runs.
     */
    public void addAccount(String account){
        storeAccount(account);
    }

    /**
     * Starts the synchronization with the defined frequencies
     */
    public void startSync() {
        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        ContentResolver.setMasterSyncAutomatically(true);
        Bundle settingsBundle = new Bundle();
        Account acc;
        LinkedList<Account> temp = new LinkedList<Account>(this.accounts.values());
        SysLog.show(TAG,"Accounts: "+temp.size());
        for (int i = 0; i < temp.size(); i++) {
            acc = temp.get(i);
            // True means a new account was created, and it is made syncable with automatic sync
            // on. False, for example when it already exists, gets the same settings plus an
            // expedited manual sync request so it syncs right away.
            if (am.addAccountExplicitly(acc, null, null)) {
                SysLog.show(TAG, "ON ADD ACCOUNT: " + acc.name);
                ContentResolver.setIsSyncable(acc, authority, 1);
                ContentResolver.setSyncAutomatically(acc, authority, true);
            } else {
                // Account already exists: request an immediate sync
                settingsBundle = new Bundle();
                ContentResolver.setIsSyncable(acc, authority, 1);
                ContentResolver.setSyncAutomatically(acc, authority, true);
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                ContentResolver.requestSync(acc, authority, settingsBundle);
            }
            // SYNC_FREQUENCY is in seconds, 5 * 60 = 300 s. Adding again with the same extras
            // updates the period instead of adding a second periodic sync.
            ContentResolver.addPeriodicSync(acc, authority, new Bundle(), SYNC_FREQUENCY);
        }
    }


    public void removeAccount(String account) {
        if (account == null || account.isEmpty()) {
            SysLog.show(TAG, "INVALID ACCOUNT NAME. CANNOT REMOVE");
            return;
        }
        SysLog.show(TAG, "REMOVING ACCOUNT " + account);
        // Rebuilt from the name and accountType. Account equality uses name and type, so it
        // matches the account registered in startSync.
        Account acc = new Account(account, accountType);
        this.stop(acc);
        this.accounts.remove(account);
        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        am.removeAccountExplicitly(acc);
    }

    private void storeAccount(String account){
        // Null or empty names are logged and skipped, so no Account is built from them.
        if (account == null || account.isEmpty()) {
            SysLog.show(TAG, "INVALID ACCOUNT NAME");
            return;
        }
        SysLog.show(TAG, "STORING ACCOUNT: "+account);
        this.accounts.put(account, new Account(account, accountType));
    }





}
