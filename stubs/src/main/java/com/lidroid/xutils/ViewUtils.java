// Stands in for xUtils 2's ViewUtils: sets the @ContentView layout and fills @ViewInject, @ResInject and @OnClick members.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    public static void inject(Activity activity) {
        ContentView layout = activity.getClass().getAnnotation(ContentView.class);
        if (layout != null) {
            activity.setContentView(layout.value());
        }
        inject(activity, activity.getWindow().getDecorView());
    }

    /** Looks the views up under root; the handler's own class and its superclasses up to the framework's. */
    public static void inject(final Object handler, View root) {
        for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android.")
                && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject view = field.getAnnotation(ViewInject.class);
                // Of @ResInject only ResType.Color is filled; any other resource type leaves the
                // field untouched, whereas xUtils also injects strings, dimensions, drawables and
                // other resources.
                ResInject res = field.getAnnotation(ResInject.class);
                if (view != null) {
                    set(field, handler, root.findViewById(view.value()));
                } else if (res != null && res.type() == ResType.Color) {
                    set(field, handler, root.getContext().getColor(res.id()));
                }
            }
            for (final Method method : c.getDeclaredMethods()) {
                OnClick click = method.getAnnotation(OnClick.class);
                if (click == null) {
                    continue;
                }
                method.setAccessible(true);
                for (int id : click.value()) {
                    View view = root.findViewById(id);
                    if (view != null) {
                        view.setOnClickListener(v -> invoke(method, handler, v));
                    }
                }
            }
        }
    }

    private static void set(Field field, Object handler, Object value) {
        try {
            field.setAccessible(true);
            field.set(handler, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(Method method, Object handler, View v) {
        try {
            method.invoke(handler, v);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
