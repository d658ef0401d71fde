// Stands in for xUtils 2's ResType: the kind of resource a @ResInject field receives.
package com.lidroid.xutils.view;

public enum ResType {
    Color
}
