package com.dalvitix.dev18.hebrewaudiobible;

import android.content.ContentProvider;

/**
 * Abstract base class for {@link ContentProvider}s.
 */
abstract public class SQLiteContentProvider extends ContentProvider {

    /**
     * ThreadLocal gives each thread its own value, which stays null until set.
     */
    private final ThreadLocal<Boolean> transactionFlag =
            new ThreadLocal<>();





}
