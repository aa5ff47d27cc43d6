/*
 * Holds a game's id, names, icon URL, language and rating, moves them through a Parcel, and
 * defines equality by a positive game id. The Parcel constructor reads fields in the same order
 * writeToParcel writes them, so the two must change together. equals and hashCode both rest on
 * gameId alone, so games sharing a positive id collapse to one entry in hash sets and maps.
 */
package cn.elreza.ko.gp.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.elreza.ko.log.Logger;

public class KoGame implements Parcelable, Comparable<KoGame> {
    private static final Logger LOG = Logger.getLogger(KoGame.class);
    public static final KoGame.Creator CREATOR = new KoGame.Creator();

    private int gameId;
    private String gameName;
    private String enName;
    private String iconUrl;
    private float rate;
    public String language;

    public KoGame() {
    }

    /**
     * Reads gameId, gameName, enName, iconUrl, language, then rate. This matches writeToParcel,
     * and any mismatch shifts every later field.
     */
    public KoGame(Parcel pSource) {
        this.gameId = pSource.readInt();
        this.gameName = pSource.readString();
        this.enName = pSource.readString();
        this.iconUrl = pSource.readString();
        this.language = pSource.readString();
        this.rate = pSource.readFloat();
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int pGameId) {
        this.gameId = pGameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String pGameName) {
        this.gameName = pGameName;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String pEnName) {
        this.enName = pEnName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String pIconUrl) {
        this.iconUrl = pIconUrl;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float pRate) {
        this.rate = pRate;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String pLanguage) {
        this.language = pLanguage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The strings may be null; Parcel's writeString records null and readString returns it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.gameId);
        dest.writeString(this.gameName);
        dest.writeString(this.enName);
        dest.writeString(this.iconUrl);
        dest.writeString(this.language);
        dest.writeFloat(this.rate);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append('{')
                .append("gameId = " + this.gameId + ",")
                .append("gameName = " + this.gameName + ",")
                .append("enName = " + this.enName + ",")
                .append("iconUrl = " + this.iconUrl + ",")
                .append("language = " + this.language + ",")
                .append("rate = " + this.rate + ",");
        return sBuilder.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equal only when both ids are positive and the same. A game with id 0 or below equals
        // only itself.
        boolean isEquals = o == this;
        if (o != null && o instanceof KoGame) {
            KoGame game = (KoGame) o;
            // For example, ids 5 and 5 give true, ids 5 and 7 give false, and ids 5 and 0 keep the
            // identity result set above.
            if (this.gameId > 0 && game.gameId > 0) {
                if (this.gameId == game.gameId) {
                    isEquals = true;
                } else {
                    isEquals = false;
                }
            }
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        // Games that equals matches share an id, so they hash alike.
        return this.gameId;
    }

    /**
     * Returns 0 for any argument, so a stable sort such as Collections.sort leaves games in their
     * existing order.
     */
    @Override
    public int compareTo(KoGame another) {
        return 0;
    }

    /**
     * Lets a Parcel rebuild games and game arrays through the Parcel constructor.
     */
    public static class Creator implements
            Parcelable.Creator<KoGame> {

        @Override
        public KoGame createFromParcel(Parcel source) {
            return new KoGame(source);
        }

        @Override
        public KoGame[] newArray(int size) {
            return new KoGame[size];
        }

    }
}
