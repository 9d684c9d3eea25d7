/*
 * Opens .sal and .sal2 files handed over by VIEW or EDIT intents and shows them in a Compose UI.
 * An intent's URI is read fully into memory with readUriBytes, a display name is found by
 * resolveFileInfo, and the result becomes a SalFile. Both are called from readSalFile, which also
 * records the source URI. onCreate and onNewIntent store the file, a cleared error and a writable
 * flag in the shared AppViewModel. onCreate then installs the root composable into a reused or new
 * ComposeView. onNewIntent replaces the intent and recreates the activity so onCreate reads the
 * new file.
 */
package fi.welvolio.hideit;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import fi.welvolio.hideit.shared.model.SalFile;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

public final class MainActivity extends AppCompatActivity {
    public static final int DEFAULT_MODE = 0;
    /**
     * Wrap-content sizing, used only when a new ComposeView is attached by setContentView.
     */
    private static final ViewGroup.LayoutParams DEFAULT_LAYOUT_PARAMS =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public final ViewModelLazy<AppViewModel> viewModel;

    public MainActivity() {
        // The view model is resolved lazily from this activity's ViewModelStore, so getState
        // returns the same AppViewModel across recreate().
        this.viewModel = new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(AppViewModel.class), this::getViewModelStore,
                this::getDefaultViewModelProviderFactory, this::getDefaultViewModelCreationExtras);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = getApplication();
        // getClass() serves as a null check, throwing NullPointerException before the cast if
        // there is no application.
        application.getClass();
        HideItApp app = (HideItApp) application;
        Intent intent = getIntent();
        intent.getClass();
        // Null when the action is not VIEW or EDIT or loading failed; that null is still stored,
        // replacing any earlier file.
        SalFile pending = readSalFile(intent);
        getState().setCurrentFile(pending);
        getState().setErrorMessage(null);
        // Only the EDIT action makes the file writable; a VIEW intent opens it read-only.
        getState().setWritable(Objects.equals(getIntent().getAction(), "android.intent.action.EDIT"));
        ComposableLambda content = ComposableLambdaKt.composableLambdaInstance(1418739823, true,
                RootContentKt.rootContent(pending, this, app));
        // If the content frame's first child is already a ComposeView, it is reused and only its
        // content is replaced, skipping the owner tagging below.
        View childAt = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeView existingView;
        if (childAt instanceof ComposeView) {
            existingView = (ComposeView) childAt;
        } else {
            existingView = null;
        }
        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent((Function2) content);
            return;
        }
        ComposeView composeView = new ComposeView(this);
        composeView.setParentCompositionContext(null);
        composeView.setContent((Function2) content);
        View decorView = getWindow().getDecorView();
        // Tag this activity as owner on the decor view wherever no owner is found yet
        if (ViewTreeLifecycleOwner.get(decorView) == null) {
            decorView.setTag(R.id.view_tree_lifecycle_owner, this);
        }
        if (ViewTreeViewModelStoreOwner.get(decorView) == null) {
            decorView.setTag(R.id.view_tree_view_model_store_owner, this);
        }
        if (ViewTreeSavedStateRegistryOwner.get(decorView) == null) {
            decorView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        // The owner tags are set before the view is attached so the ComposeView can find
        // lifecycle, view-model and saved-state owners on the decor view.
        setContentView(composeView, DEFAULT_LAYOUT_PARAMS);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        SalFile pending = readSalFile(intent);
        // Unlike onCreate, an intent that yields no file leaves the current state and intent
        // untouched.
        if (pending != null) {
            getState().setCurrentFile(pending);
            getState().setErrorMessage(null);
            getState().setWritable(Objects.equals(intent.getAction(), "android.intent.action.EDIT"));
            // The re-created activity reads its file from getIntent() again.
            setIntent(intent);
            recreate();
        }
    }

    public final AppViewModel getState() {
        return this.viewModel.getValue();
    }

    public final SalFile readSalFile(Intent intent) {
        // Any failure inside, whether a read error, a missing stream or a wrong extension, is
        // logged and turns into a null return.
        if (Objects.equals(intent.getAction(), "android.intent.action.VIEW") || Objects.equals(intent.getAction(), "android.intent.action.EDIT")) {
            try {
                Uri uri = intent.getData();
                if (uri == null) {
                    return null;
                }
                byte[] bytes = readUriBytes(uri);
                Pair<String, String> fileInfo = resolveFileInfo(uri);
                String fileName = fileInfo.getFirst();
                String uriString = fileInfo.getSecond();
                // The extension check ignores case, so "Notes.SAL2" is accepted while "notes.txt"
                // throws, is caught below, and yields null. The source URI is recorded only for
                // accepted files.
                if (StringsKt.endsWith(fileName, ".sal", true) || StringsKt.endsWith(fileName, ".sal2", true)) {
                    getState().setSourceUri(uri);
                    return new SalFile(bytes, fileName, uriString);
                }
                throw new IllegalStateException("Unsupported file type: " + fileName);
            } catch (Exception e) {
                Log.e("HideIt", "Failed to load .sal file", e);
            }
        }
        return null;
    }

    public final byte[] readUriBytes(Uri uri) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);
        if (input != null) {
            byte[] bytes;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Reads in 8192-byte chunks until read returns -1, so a file of any length is
                // collected fully in memory.
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = input.read(buffer);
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
                    CloseableKt.closeFinally(input, e);
                }
            }
            input.close();
            return bytes;
        }
        // A null stream from the resolver is reported as an IllegalStateException.
        throw new IllegalStateException("Cannot open input stream for " + uri);
    }

    public final Pair<String, String> resolveFileInfo(Uri uri) {
        String uriString = uri.toString();
        String scheme = uri.getScheme();
        // The scheme comparison ignores case, and a URI with no scheme is treated as not content,
        // going straight to the path fallback.
        boolean isContent = scheme == null ? false : scheme.equalsIgnoreCase("content");
        // Kept only if no later step finds a name, for example a content query with no name
        // columns, no last path segment and no path.
        String fileName = "unknown.sal";
        if (isContent) {
            Integer nameColumn = null;
            Cursor cursor = null;
            query: {
                Pair<String, String> result;
                try {
                    cursor = getContentResolver().query(uri, null, null, null, null);
                    // A null or empty cursor leaves the block, closes any cursor, and falls
                    // through to the path-based name.
                    if (cursor == null || !cursor.moveToFirst()) {
                        break query;
                    }
                    // getColumnIndex gives a negative index for a missing column, so
                    // "_display_name" is preferred, then "title", and otherwise no column is used.
                    int displayNameIndex = cursor.getColumnIndex("_display_name");
                    Integer candidate = displayNameIndex;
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
                    // If no name column exists or its value is null, the URI's last path segment
                    // is used instead.
                    if (nameColumn != null && (name = cursor.getString(nameColumn.intValue())) != null
                            || (name = uri.getLastPathSegment()) != null) {
                        fileName = name;
                    }
                    result = new Pair<>(fileName, uriString);
                } catch (Throwable e) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw e;
                }
                cursor.close();
                return result;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        String path = uri.getPath();
        if (path != null) {
            // Keeps only the text after the last slash, e.g. "/docs/a/notes.sal" gives
            // "notes.sal"; a path with no slash is used whole.
            int start = path.lastIndexOf('/');
            if (start != -1) {
                start++;
                path = path.substring(start, path.length());
            }
            fileName = path;
        }
        return new Pair<>(fileName, uriString);
    }
}
