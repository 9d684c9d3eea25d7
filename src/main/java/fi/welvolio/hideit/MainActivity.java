package fi.welvolio.hideit;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.platform.ComposeView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ActivityLambda;
import unnamed.BaseActivity;
import unnamed.ContentLambda;
import unnamed.ContextListener;
import unnamed.DelayUtils;
import unnamed.ErrorUtils;
import unnamed.KClasses;
import unnamed.LayoutParamsHolder;
import unnamed.LifecycleUtils;
import unnamed.PendingItem;
import unnamed.Result;
import unnamed.SavedStateOwners;
import unnamed.SelectedFile;
import unnamed.Settings;
import unnamed.StateProvider;
import unnamed.StringIndexer;
import unnamed.StringUtils;
import unnamed.ViewModelStoreOwners;

/**
 * Accepts .sal and .sal2 files from VIEW or EDIT intents and shows them in a Compose UI. File
 * state is kept through viewModel and read via getState().
 */
public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    public final Settings viewModel;

    public MainActivity() {
        savedStateRegistryController.savedStateRegistry.registerSavedStateProvider("androidx:appcompat", new StateProvider(this));
        addOnContextAvailableListener(new ContextListener(this));
        ActivityLambda factory = new ActivityLambda(this, 0);
        this.viewModel = new Settings(KClasses.getOrCreate(SelectedFile.class), new ActivityLambda(this, 1), factory, new ActivityLambda(this, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = getApplication();
        // Calling getClass() on a null application throws NullPointerException here, before the
        // cast.
        application.getClass();
        HideItApp app = (HideItApp) application;
        Intent intent = getIntent();
        intent.getClass();
        // This is null for other actions or a failed read. The error message is cleared either
        // way.
        PendingItem pending = readSalFile(intent);
        getState().pending = pending;
        getState().errorMessage = null;
        // True only for ACTION_EDIT; a VIEW intent opens the same file with this flag false.
        getState().isEditAction = DelayUtils.equalsSafely(getIntent().getAction(), "android.intent.action.EDIT");
        // The content lambda captures pending and app as they are at this point.
        ComposableLambda content = ComposableLambdaKt.composableLambdaInstance(1418739823, true,
                new ContentLambda(pending, this, app, 0));
        ViewGroup.LayoutParams layoutParams = LayoutParamsHolder.DEFAULT_LAYOUT_PARAMS;
        // If the content root already holds a ComposeView, it is reused with the new content
        // instead of a second view being added.
        View childAt = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeView existingView;
        if (childAt instanceof ComposeView) {
            existingView = (ComposeView) childAt;
        } else {
            existingView = null;
        }
        if (existingView != null) {
            // With no parent composition context set, the view uses its window's default.
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }
        ComposeView composeView = new ComposeView(this, null, 0, 6, null);
        composeView.setParentCompositionContext(null);
        composeView.setContent(content);
        View decorView = getWindow().getDecorView();
        // Tag this activity as owner on the decor view wherever no owner is found yet
        if (LifecycleUtils.findLifecycleOwner(decorView) == null) {
            decorView.setTag(2131296441, this);
        }
        if (ViewModelStoreOwners.findViewModelStoreOwner(decorView) == null) {
            decorView.setTag(2131296444, this);
        }
        if (SavedStateOwners.findSavedStateRegistryOwner(decorView) == null) {
            decorView.setTag(2131296443, this);
        }
        // The owners are tagged on the decor view before setContentView, so they are in place when
        // the ComposeView attaches.
        setContentView(composeView, LayoutParamsHolder.DEFAULT_LAYOUT_PARAMS);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Fails with NullPointerException on a null intent before super runs.
        intent.getClass();
        super.onNewIntent(intent);
        PendingItem pending = readSalFile(intent);
        // An intent with another action, or one that cannot be read, leaves the current state
        // untouched and skips recreate. Only a file that was read successfully replaces the state.
        if (pending != null) {
            getState().pending = pending;
            getState().errorMessage = null;
            getState().isEditAction = DelayUtils.equalsSafely(intent.getAction(), "android.intent.action.EDIT");
            recreate();
        }
    }

    public final SelectedFile getState() {
        return (SelectedFile) this.viewModel.getValue();
    }

    public final PendingItem readSalFile(Intent intent) {
        // Only VIEW and EDIT are accepted; any other action returns null without reading the data
        // URI.
        if (DelayUtils.equalsSafely(intent.getAction(), "android.intent.action.VIEW") || DelayUtils.equalsSafely(intent.getAction(), "android.intent.action.EDIT")) {
            try {
                Uri uri = intent.getData();
                if (uri == null) {
                    return null;
                }
                // The whole file is read before the type check, so a rejected file is still read
                // in full.
                byte[] bytes = readUriBytes(uri);
                Result fileInfo = resolveFileInfo(uri);
                String fileName = (String) fileInfo.first;
                String uriString = (String) fileInfo.second;
                // Matching uses the resolved name, not the MIME type, and ignores case, so
                // "NOTES.SAL2" is accepted.
                if (StringUtils.endsWithIgnoreCase(fileName, ".sal", true) || StringUtils.endsWithIgnoreCase(fileName, ".sal2", true)) {
                    // The uri is stored on the state only for accepted files.
                    getState().uri = uri;
                    return new PendingItem(fileName, uriString, bytes);
                }
                // Thrown so the catch below handles it: an unsupported type is logged and gives
                // null, like any read failure.
                throw new IllegalStateException(("Unsupported file type: " + fileName).toString());
            } catch (Exception e) {
                Log.e("HideIt", "Failed to load .sal file", e);
            }
        }
        return null;
    }

    /**
     * Reads the whole stream into memory in 8 KiB chunks. There is no size limit, so memory use
     * grows with the file.
     */
    public final byte[] readUriBytes(Uri uri) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);
        if (input != null) {
            byte[] bytes;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = input.read(buffer);
                    // -1 marks the end of the stream; a read of 0 bytes just loops again.
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    DelayUtils.closeFinally(input, e);
                }
            }
            // On success the stream is closed here.
            input.close();
            return bytes;
        }
        // A null stream from the resolver is reported through ErrorUtils.fail.
        ErrorUtils.fail(uri, "Cannot open input stream for ");
        return null;
    }

    /**
     * Returns the pair (file name, uri string). For content URIs the name comes from the
     * _display_name column, then the title column, then the last path segment. Other schemes, and
     * queries that give no row, use the text after the last '/' of the path.
     */
    public final Result resolveFileInfo(Uri uri) {
        String uriString = uri.toString();
        uriString.getClass();
        String scheme = uri.getScheme();
        // A null scheme counts as not content.
        boolean isContent = scheme == null ? false : scheme.equalsIgnoreCase("content");
        // This default is kept only if every lookup below finds nothing.
        String fileName = "unknown.sal";
        if (isContent) {
            Integer nameColumn = null;
            Cursor cursor = null;
            query: {
                Result result;
                try {
                    cursor = getContentResolver().query(uri, null, null, null, null);
                    // No cursor or an empty result falls through to the path-based name below.
                    if (cursor == null || !cursor.moveToFirst()) {
                        break query;
                    }
                    int displayNameIndex = cursor.getColumnIndex("_display_name");
                    Integer candidate = displayNameIndex;
                    // getColumnIndex returns -1 for a missing column; that is mapped to null so
                    // the next column is tried.
                    if (displayNameIndex < 0) {
                        candidate = null;
                    }
                    if (candidate == null) {
                        int titleIndex = cursor.getColumnIndex("title");
                        candidate = titleIndex;
                        if (titleIndex >= 0) {
                            nameColumn = candidate;
                        }
                    } else {
                        nameColumn = candidate;
                    }
                    String name;
                    // A null column value falls back to the URI's last path segment.
                    if (nameColumn != null && (name = cursor.getString(nameColumn.intValue())) != null
                            || (name = uri.getLastPathSegment()) != null) {
                        fileName = name;
                    }
                    result = new Result(fileName, uriString);
                } catch (Throwable e) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw e;
                }
                // The cursor is non-null here because moveToFirst succeeded on it.
                cursor.close();
                return result;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        String path = uri.getPath();
        if (path != null) {
            // Keeps the text after the last '/'. For example, "/docs/notes.sal" gives "notes.sal";
            // a path with no slash is used whole.
            int start = StringIndexer.lastIndexOfChar(path, '/');
            if (start != -1) {
                start++;
                path = path.substring(start, path.length());
            }
            fileName = path;
        }
        return new Result(fileName, uriString);
    }
}
