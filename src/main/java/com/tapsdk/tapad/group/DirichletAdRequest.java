/*
 * Immutable ad request carrying the ad space id, passthrough and reward values, a query, express
 * view and image sizes, a mina id and slideInternal. Callers fill a Builder and call build(),
 * which copies every builder field into the final fields. The request is also Parcelable, so
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order.
 * DirichletAdapterBridge reads these fields to build adapter load requests and tracking
 * parameters.
 */
package com.tapsdk.tapad.group;

import android.os.Parcel;
import android.os.Parcelable;

public final class DirichletAdRequest implements Parcelable {

    /**
     * Compared against the route's space_id in DirichletAdapterBridge.parseRouteGroup and reported
     * as both ad_space_id and space_id in tracking parameters. It stays 0 when withSpaceId is
     * never called.
     */
    public final long spaceId;

    // 透传字段 字符格式
    public final String extra1;

    // 激励视频参数
    public final String userId;    // 服务器激励参数
    public final String rewardName;// 应用内奖励参励名称/称号
    public final int rewardAmount; // 应用内奖励参数值，如：奖励100金币，士兵，钻石等
    // 应用内奖励参数

    public final String query;

    // Express 渲染 View 接受宽度 dp
    public final int expressViewAcceptedWidth;
    // Express 渲染 View 接受高度 dp
    public final int expressViewAcceptedHeight;

    // Express 渲染模版图片宽高 dp
    public final int expressImageAcceptedWidth;
    /**
     * The image size pair is forwarded only to splash and reward load requests; banner, feed and
     * interstitial loads use the view size.
     */
    public final int expressImageAcceptedHeight;

    /**
     * Goes into every adapter's base load request through createLoadRequest; stays 0 when
     * withMinaId is never called.
     */
    public final long minaId;
    public final int slideInternal;

    public static final Creator<DirichletAdRequest> CREATOR = new RequestCreator();

    private DirichletAdRequest(Builder builder) {
        this.spaceId = builder.spaceId;

        this.extra1 = builder.extra1;

        this.userId = builder.userId;
        this.rewardName = builder.rewardName;
        this.rewardAmount = builder.rewardAmount;

        this.query = builder.query;

        this.expressViewAcceptedWidth = builder.expressViewAcceptedWidth;
        this.expressViewAcceptedHeight = builder.expressViewAcceptedHeight;

        this.expressImageAcceptedWidth = builder.expressImageAcceptedWidth;
        this.expressImageAcceptedHeight = builder.expressImageAcceptedHeight;

        this.minaId = builder.minaId;
        this.slideInternal = builder.slideInternal;
    }

    /**
     * Reads must match writeToParcel exactly, because Parcel data is positional and a reordered or
     * missing read shifts every later value. For example, swapping the two view-size reads would
     * exchange width and height. readString returns null where writeString wrote null.
     */
    DirichletAdRequest(Parcel parcel) {
        this.spaceId = parcel.readLong();
        this.extra1 = parcel.readString();

        this.userId = parcel.readString();
        this.rewardName = parcel.readString();
        this.rewardAmount = parcel.readInt();

        this.query = parcel.readString();

        this.expressViewAcceptedWidth = parcel.readInt();
        this.expressViewAcceptedHeight = parcel.readInt();

        this.expressImageAcceptedWidth = parcel.readInt();
        this.expressImageAcceptedHeight = parcel.readInt();

        this.minaId = parcel.readLong();
        this.slideInternal = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(spaceId);

        dest.writeString(extra1);

        dest.writeString(userId);
        dest.writeString(rewardName);
        dest.writeInt(rewardAmount);

        dest.writeString(query);

        dest.writeInt(expressViewAcceptedWidth);
        dest.writeInt(expressViewAcceptedHeight);

        dest.writeInt(expressImageAcceptedWidth);
        dest.writeInt(expressImageAcceptedHeight);

        dest.writeLong(minaId);
        dest.writeInt(slideInternal);
    }

    /**
     * 构建一个广告请求
     */
    public static final class Builder {

        private long spaceId;

        private String extra1;

        private String userId;
        private String rewardName;
        private int rewardAmount;
        private long minaId;
        private String query;
        /**
         * -1 is each size's value when withExpressViewAcceptedSize or withExpressImageAcceptedSize
         * is not called. That -1 travels unchanged into adapter load requests, and the view pair
         * also reaches the tracking width and height.
         */
        private int expressViewAcceptedWidth = -1;
        private int expressViewAcceptedHeight = -1;
        private int expressImageAcceptedWidth = -1;
        private int expressImageAcceptedHeight = -1;
        private int slideInternal = 30;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        /**
         * 透传参数
         */
        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        /**
         * 激励广告服务器参数
         */
        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * 激励广告奖励名称
         */
        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        /**
         * 激励广告奖励数量
         */
        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        /**
         * 设置用户Mina id
         */
        public Builder withMinaId(long minaId) {
            this.minaId = minaId;
            return this;
        }

        /**
         * 设置广告请求的 query
         */
        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * 设置Express渲染 View 的接受尺寸
         */
        public Builder withExpressViewAcceptedSize(int width, int height) {
            this.expressViewAcceptedWidth = width;
            this.expressViewAcceptedHeight = height;
            return this;
        }

        /**
         * 设置Express渲染 Image 的接受尺寸
         */
        public Builder withExpressImageAcceptedSize(int width, int height) {
            this.expressImageAcceptedWidth = width;
            this.expressImageAcceptedHeight = height;
            return this;
        }

        /**
         * 设置 slideInternal，默认 30
         */
        public Builder withSlideInternal(int slideInternal) {
            this.slideInternal = slideInternal;
            return this;
        }

        /**
         * Performs no validation: an unset spaceId stays 0 and unset strings stay null. Each call
         * builds a new request from the builder's current values, so one builder can produce
         * several requests and later setter calls don't affect requests already built.
         */
        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }
    }
}
