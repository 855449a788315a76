package com.prinotra.gestures.classifier;

parcelable Distribution;
