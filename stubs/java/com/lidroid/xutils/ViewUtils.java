// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Fills @ViewInject fields and binds @OnClick / @OnItemClick methods of a handler to the views under a root view. */
public class ViewUtils {

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    public static void inject(View view) {
        inject(view, view);
    }

    public static void inject(Object handler, View root) {
        inject(handler, root, handler.getClass());
    }

    private static void inject(Object handler, View root, Class<?> type) {
        if (type == null || type.getName().startsWith("android.") || type.getName().startsWith("java.")) {
            return;
        }
        // Superclasses first, so a subclass's binding of the same id wins.
        inject(handler, root, type.getSuperclass());
        try {
            for (Field field : type.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject != null) {
                    field.setAccessible(true);
                    field.set(handler, root.findViewById(inject.value()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        for (final Method method : type.getDeclaredMethods()) {
            OnClick click = method.getAnnotation(OnClick.class);
            OnItemClick itemClick = method.getAnnotation(OnItemClick.class);
            if (click == null && itemClick == null) {
                continue;
            }
            method.setAccessible(true);
            for (int id : click == null ? new int[0] : click.value()) {
                View view = root.findViewById(id);
                if (view != null) {
                    view.setOnClickListener(v -> call(method, handler, v));
                }
            }
            for (int id : itemClick == null ? new int[0] : itemClick.value()) {
                View view = root.findViewById(id);
                if (view instanceof AdapterView) {
                    ((AdapterView<?>) view).setOnItemClickListener(
                            (parent, v, position, rowId) -> call(method, handler, parent, v, position, rowId));
                }
            }
        }
    }

    private static void call(Method method, Object handler, Object... args) {
        try {
            method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
