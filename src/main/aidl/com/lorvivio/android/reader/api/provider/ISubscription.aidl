package com.lorvivio.android.reader.api.provider;

parcelable ISubscription;
