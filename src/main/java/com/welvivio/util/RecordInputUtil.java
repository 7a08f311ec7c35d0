/*
 * A single shared instance holds at most one SpeechRecognizer at a time. getInput first checks
 * that recognition exists and the microphone is allowed, then destroys any earlier recognizer and
 * starts a new one for free-form zh-CN speech. Either a result or an error ends the dictation and
 * destroys the recognizer. Of the listener callbacks, only onResults, onError and onReadyForSpeech
 * do anything.
 */
package com.welvivio.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.widget.EditText;

import com.welvivio.widget.Toaster;

import java.util.ArrayList;

/**
 * Voice dictation through the device's speech recognizer: the recognised text goes in at the
 * cursor of the EditText that asked for it. One dictation at a time.
 */
public class RecordInputUtil {

    private static RecordInputUtil instance = new RecordInputUtil();

    /**
     * The recognizer of the dictation in progress; null when none is running.
     */
    private SpeechRecognizer recognizer;

    private RecordInputUtil() {
    }

    public static RecordInputUtil getInstance() {
        return instance;
    }

    public void getInput(final EditText target, Context context) {
        // Availability is checked before the permission, so a device without a recognizer is never
        // asked for the microphone.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            Toaster.show("当前设备不支持语音输入");
            return;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The user taps the mic again once the permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context instanceof Activity) {
                ((Activity) context).requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
            }
            // This toast shows whether or not the permission dialog was requested; below Android
            // M, or with a non-Activity context, the toast is all the user gets.
            Toaster.show("请允许使用麦克风后再试");
            return;
        }
        // Destroying any earlier recognizer first means a second tap drops the older dictation,
        // and its callbacks no longer arrive.
        stop();
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {

            @Override
            public void onResults(Bundle results) {
                // A missing bundle or an empty list counts as not understood, like an error.
                ArrayList<String> texts = results == null ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (texts != null && texts.size() > 0) {
                    // Only the first of the candidate texts is used.
                    insert(target, texts.get(0));
                } else {
                    Toaster.show("没有听清，请再说一次");
                }
                // Each result ends the dictation, so every tap gets a fresh recognizer.
                stop();
            }

            @Override
            public void onError(int error) {
                Toaster.show("没有听清，请再说一次");
                stop();
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                Toaster.show("请说话...");
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The recognizer is asked for Mandarin as spoken in mainland China.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        recognizer.startListening(intent);
    }

    /**
     * Replaces the selection, or inserts at the cursor (at the end when there is none).
     */
    private void insert(EditText target, String text) {
        Editable editable = target.getText();
        // The selection can run backwards, so the smaller end is used as start; a selection from 8
        // back to 3 gives start 3 and end 8, and the text replaces characters 3 to 7.
        int start = Math.min(target.getSelectionStart(), target.getSelectionEnd());
        int end = Math.max(target.getSelectionStart(), target.getSelectionEnd());
        // A negative start means the field has no cursor; the text is then appended, so a
        // 10-character field gets replace(10, 10, text).
        if (start < 0) {
            start = end = editable.length();
        }
        editable.replace(start, end, text);
    }

    private void stop() {
        // Calling this with nothing running does nothing.
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }
}
