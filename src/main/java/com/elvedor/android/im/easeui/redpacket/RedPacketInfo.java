/*
 * Holds the data of one red packet message as plain public fields: sender and receiver, amounts,
 * counts, group target, status, and display extras such as banners and sharing text. Callers fill
 * the fields directly and pass the object between Android components as a Parcelable.
 * writeToParcel flattens the fields in one fixed sequence, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same sequence, so the two lists must change together.
 * Most strings start empty and ints start at zero, but a few strings start null.
 */
package com.elvedor.android.im.easeui.redpacket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mutable holder with no validation: any caller may change any field, and no method checks that
 * counts, amounts or status agree with each other.
 */
public class RedPacketInfo implements Parcelable {
    /**
     * 确认支付时需要
     */
    public String fromUserId = "";
    public String toUserId = "";
    public String fromNickName = "";
    public String toNickName = "";
    public String fromAvatarUrl = "";
    public String toAvatarUrl = "";
    /**
     * Unlike most strings here, this field has no initializer, so it stays null until set;
     * writeString and readString carry a null through the parcel unchanged.
     */
    public String redPacketAmount;
    public String redPacketGreeting = "";
    public String payPwd = "";

    /**
     * 查询红包接口返回字段，钱包状态返回，普通，拼手气返回
     */
    public String redPacketId;
    public String date;// 日期
    public String totalMoney;
    public String moneyMessage;
    public int totalCount;//此红包的总数量，state == 0，
    public int takenCount;//被抢数量，state == 0
    /**
     * 0 红包可以抢，已经全部抢完,1已经过期，2已领取，点击后可以查看别人手气
     */
    public int status;

    /**
     * 发送红包时需要传送
     */
    public String tradeNo = "";
    public String messageDirect = "";
    public int itemType;

    public String toGroupId = "";
    public int chatType;
    public String redPacketType = "";
    public int groupMemberCount;

    /**
     * 群主专享用到的字段
     */
    public boolean isBest = false;  // 普通领取详情
    public String myAmount = ""; // 我的金额
    public String timeLength = ""; //领取时长
    public String takenMoney = ""; // 累计领取

    public int bestCount = 0;//手气领到最多的个数

    // 专项红包
    public String specialUserId = "";
    public String specialNickname = "";
    public String specialAvatarUrl = "";
    public String bannerURL1st = "";
    public String bannerURL2nd = "";
    public String bannerURL3rd = "";
    public String landingPage = "";
    public String logoURL = "";
    public String ownerName = "";
    /**
     * Default background colour string. It survives only on the no-argument path, because the
     * parcel constructor overwrites it with whatever was written, which may be an empty string or
     * null.
     */
    public String adBgColor = "#FFFFFF";
    public String transferTime = "";
    public String shareMsg = "";
    public String shareUrl = "";
    public String campaignCode = "";

    public boolean isPlaySound;//是否播放开红包动画

    /**
     * 领取红包记录 红包头部显示的状态
     */
    public int recordHeadStatus = -1;

    /**
     * Leaves every field at its declared default, for example adBgColor "#FFFFFF",
     * recordHeadStatus -1, bestCount 0 and redPacketAmount null.
     */
    public RedPacketInfo() {
    }

    /**
     * Rebuilds an instance from a parcel produced by writeToParcel. Field initializers run first
     * and then each read replaces them, so the read order must match the write order item by item.
     * Inserting or moving one field shifts every later read onto the wrong value.
     */
    protected RedPacketInfo(Parcel in) {
        fromUserId = in.readString();
        toUserId = in.readString();
        fromNickName = in.readString();
        toNickName = in.readString();
        fromAvatarUrl = in.readString();
        toAvatarUrl = in.readString();
        redPacketAmount = in.readString();
        redPacketGreeting = in.readString();
        payPwd = in.readString();
        redPacketId = in.readString();
        date = in.readString();
        totalMoney = in.readString();
        moneyMessage = in.readString();
        totalCount = in.readInt();
        takenCount = in.readInt();
        status = in.readInt();
        tradeNo = in.readString();
        messageDirect = in.readString();
        itemType = in.readInt();
        toGroupId = in.readString();
        chatType = in.readInt();
        redPacketType = in.readString();
        groupMemberCount = in.readInt();
        // Booleans travel as one byte each: writeToParcel stores 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        isBest = in.readByte() != 0;
        myAmount = in.readString();
        timeLength = in.readString();
        takenMoney = in.readString();
        bestCount = in.readInt();
        specialUserId = in.readString();
        specialNickname = in.readString();
        specialAvatarUrl = in.readString();
        bannerURL1st = in.readString();
        bannerURL2nd = in.readString();
        bannerURL3rd = in.readString();
        landingPage = in.readString();
        logoURL = in.readString();
        ownerName = in.readString();
        adBgColor = in.readString();
        transferTime = in.readString();
        shareMsg = in.readString();
        shareUrl = in.readString();
        campaignCode = in.readString();
        isPlaySound = in.readByte() != 0;
        // Last value in the sequence. A new field should be written after recordHeadStatus in
        // writeToParcel and read here in the same position.
        recordHeadStatus = in.readInt();
    }

    @Override
    public String toString() {
        // Builds one line listing every field name with its value, with strings quoted. Null
        // strings print as the word null, so a fresh object shows redPacketAmount='null' and
        // recordHeadStatus=-1.
        return "RedPacketInfo{" +
                "fromUserId='" + fromUserId + '\'' +
                ", toUserId='" + toUserId + '\'' +
                ", fromNickName='" + fromNickName + '\'' +
                ", toNickName='" + toNickName + '\'' +
                ", fromAvatarUrl='" + fromAvatarUrl + '\'' +
                ", toAvatarUrl='" + toAvatarUrl + '\'' +
                ", redPacketAmount='" + redPacketAmount + '\'' +
                ", redPacketGreeting='" + redPacketGreeting + '\'' +
                ", payPwd='" + payPwd + '\'' +
                ", redPacketId='" + redPacketId + '\'' +
                ", date='" + date + '\'' +
                ", totalMoney='" + totalMoney + '\'' +
                ", moneyMessage='" + moneyMessage + '\'' +
                ", totalCount=" + totalCount +
                ", takenCount=" + takenCount +
                ", status=" + status +
                ", tradeNo='" + tradeNo + '\'' +
                ", messageDirect='" + messageDirect + '\'' +
                ", itemType=" + itemType +
                ", toGroupId='" + toGroupId + '\'' +
                ", chatType=" + chatType +
                ", redPacketType='" + redPacketType + '\'' +
                ", groupMemberCount=" + groupMemberCount +
                ", isBest=" + isBest +
                ", myAmount='" + myAmount + '\'' +
                ", timeLength='" + timeLength + '\'' +
                ", takenMoney='" + takenMoney + '\'' +
                ", bestCount=" + bestCount +
                ", specialUserId='" + specialUserId + '\'' +
                ", specialNickname='" + specialNickname + '\'' +
                ", specialAvatarUrl='" + specialAvatarUrl + '\'' +
                ", bannerURL1st='" + bannerURL1st + '\'' +
                ", bannerURL2nd='" + bannerURL2nd + '\'' +
                ", bannerURL3rd='" + bannerURL3rd + '\'' +
                ", landingPage='" + landingPage + '\'' +
                ", logoURL='" + logoURL + '\'' +
                ", ownerName='" + ownerName + '\'' +
                ", adBgColor='" + adBgColor + '\'' +
                ", transferTime='" + transferTime + '\'' +
                ", shareMsg='" + shareMsg + '\'' +
                ", shareUrl='" + shareUrl + '\'' +
                ", campaignCode='" + campaignCode + '\'' +
                ", isPlaySound=" + isPlaySound +
                ", recordHeadStatus=" + recordHeadStatus +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the flattened data holds only strings, ints and bytes, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format shared with the Parcel constructor, and the flags
        // argument is never consulted.
        dest.writeString(fromUserId);
        dest.writeString(toUserId);
        dest.writeString(fromNickName);
        dest.writeString(toNickName);
        dest.writeString(fromAvatarUrl);
        dest.writeString(toAvatarUrl);
        dest.writeString(redPacketAmount);
        dest.writeString(redPacketGreeting);
        dest.writeString(payPwd);
        dest.writeString(redPacketId);
        dest.writeString(date);
        dest.writeString(totalMoney);
        dest.writeString(moneyMessage);
        dest.writeInt(totalCount);
        dest.writeInt(takenCount);
        dest.writeInt(status);
        dest.writeString(tradeNo);
        dest.writeString(messageDirect);
        dest.writeInt(itemType);
        dest.writeString(toGroupId);
        dest.writeInt(chatType);
        dest.writeString(redPacketType);
        dest.writeInt(groupMemberCount);
        // Encodes the boolean as the byte 1 or 0, matching the nonzero test in the constructor.
        dest.writeByte((byte) (isBest ? 1 : 0));
        dest.writeString(myAmount);
        dest.writeString(timeLength);
        dest.writeString(takenMoney);
        dest.writeInt(bestCount);
        dest.writeString(specialUserId);
        dest.writeString(specialNickname);
        dest.writeString(specialAvatarUrl);
        dest.writeString(bannerURL1st);
        dest.writeString(bannerURL2nd);
        dest.writeString(bannerURL3rd);
        dest.writeString(landingPage);
        dest.writeString(logoURL);
        dest.writeString(ownerName);
        dest.writeString(adBgColor);
        dest.writeString(transferTime);
        dest.writeString(shareMsg);
        dest.writeString(shareUrl);
        dest.writeString(campaignCode);
        dest.writeByte((byte) (isPlaySound ? 1 : 0));
        dest.writeInt(recordHeadStatus);
    }

    /**
     * Android looks up this static field by the exact name CREATOR to rebuild instances when
     * unparcelling; renaming or removing it stops the object from being read back.
     */
    public static final Parcelable.Creator<RedPacketInfo> CREATOR = new Parcelable.Creator<RedPacketInfo>() {

        @Override
        public RedPacketInfo createFromParcel(Parcel source) {
            // Delegates to the protected constructor, which performs every field read.
            return new RedPacketInfo(source);
        }

        @Override
        public RedPacketInfo[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new RedPacketInfo[size];
        }
    };
}
