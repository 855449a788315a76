package com.prinotra.gestures;

parcelable GestureInfo;
