/*
 * Keeps a process-wide, de-duplicated list of accounts in memory and stores each account as a Gson
 * JSON string inside one string set in private SharedPreferences. loadAccounts fills the in-memory
 * list from that set through add. saveAccount appends to the stored set unless getAccountByName
 * already finds the username in memory. deleteAccount removes the first matching entry from both
 * the stored set and the in-memory list.
 */
package com.evlalio.leamos.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Account
{
    private String mUsername;
    private String mProvider;
    private String mPassword;

    /**
     * Shared by all callers and starts empty. Entries reach it only through add, so every element
     * has a non-null username and provider.
     */
    private static ArrayList<Account> mAccounts = new ArrayList<>();

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        this.mProvider = provider;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        this.mPassword = password;
    }

    public static void add(Account account)
    {
        // Rejecting a null username or provider here is what lets the loops in add, deleteAccount
        // and getAccountByName call equals on stored entries without a null check.
        if(account == null || account.getUsername() == null || account.getProvider() == null)
            return;

        // Two accounts are duplicates only when both username and provider match, so the same
        // username under two providers is kept twice.
        boolean alreadyAdded = false;
        for(int i = 0; i < mAccounts.size(); i++) {
            if(mAccounts.get(i).getUsername().equals(account.getUsername()) &&
                    mAccounts.get(i).getProvider().equals(account.getProvider())) {
                alreadyAdded = true;
                break;
            }
        }

        if(!alreadyAdded)
            mAccounts.add(account);
    }

    public static void saveAccount(Context context, Account account)
    {
        // The check uses the username only, against the in-memory list. A name already known under
        // any provider blocks the save, and this method never adds the account to the in-memory
        // list.
        Account localAccount = getAccountByName(context, account.getUsername());

        if(localAccount != null)
            return;

        Gson gson = new Gson();
        // Gson serializes every non-transient field, so the stored string holds the password along
        // with the username and provider.
        String jsonUser = gson.toJson(account);

        SharedPreferences prefs = context.getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // then written back whole.
        Set<String> activatedUsers = new HashSet<>(prefs.getStringSet("com.evlalio.leamos.activatedUsers", new HashSet<String>()));
        activatedUsers.add(jsonUser);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("com.evlalio.leamos.activatedUsers", activatedUsers);
        // commit writes synchronously before returning, so a following read of the preferences
        // sees the new entry.
        editor.commit();
    }

    public static void deleteAccount(Context context, String username)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        Set<String> users = new HashSet<>(prefs.getStringSet("com.evlalio.leamos.activatedUsers", new HashSet<String>()));
        Gson gson = new Gson();
        Account removed = null;

        for(String user : users)
        {
            // Only the first stored account whose username matches exactly is removed. Breaking
            // right after the removal also stops iteration over the changed set.
            Account stored = gson.fromJson(user, Account.class);
            if(stored != null && username.equals(stored.getUsername()))
            {
                users.remove(user);
                removed = stored;
                break;
            }
        }

        // The set is written back even when nothing matched; apply persists it asynchronously.
        prefs.edit().putStringSet("com.evlalio.leamos.activatedUsers", users).apply();

        // The in-memory entry is matched on the username and provider of the removed stored entry,
        // so only that exact pair is dropped.
        if(removed != null && mAccounts != null)
        {
            for(int i = 0; i < mAccounts.size(); i++) {
                if(mAccounts.get(i).getUsername().equals(removed.getUsername()) &&
                        mAccounts.get(i).getProvider().equals(removed.getProvider())) {
                    mAccounts.remove(i);
                    break;
                }
            }
        }
    }

    public static Account getAccountByName(Context context, String accountName)
    {
        // mAccounts starts as an empty list, so this load runs only after the list has been set to
        // null. Otherwise the lookup sees only what add has already put in memory.
        if(mAccounts == null)
        {
            mAccounts = new ArrayList<>();
            loadAccounts(context);
        }

        if (mAccounts != null)
        {
            for (int i = 0; i < mAccounts.size(); i++) {
                // Returns the first entry with that username, whichever provider it has; a null
                // accountName matches nothing.
                if (mAccounts.get(i).getUsername().equals(accountName)) {
                    return mAccounts.get(i);
                }
            }
        }

        return null;
    }

    public static void loadAccounts(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // With a null default, a missing key leaves the in-memory list unchanged.
        Set<String> usersStr = prefs.getStringSet("com.evlalio.leamos.activatedUsers", null);

        Account user;
        Gson gson = new Gson();

        if(usersStr != null)
        {
            for(Object userJson : usersStr)
            {
                user = gson.fromJson(userJson.toString(), Account.class);
                // Going through add skips entries already in memory, and JSON that parses to null
                // or lacks a username or provider.
                Account.add(user);
            }
        }

    }

    public static ArrayList<Account> getAccounts()
    {
        // Returns the live shared list rather than a copy, so changes made by a caller affect
        // every later lookup.
        return mAccounts;
    }
}
