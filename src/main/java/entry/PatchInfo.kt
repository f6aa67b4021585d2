/*
 * Carries a patch entry keyed to an APK digest: a URL, a patch digest, a flag for whether to check
 * digests, and a timestamp. It crosses Android components as a Parcelable, where writeToParcel and
 * Creator must handle the five fields in the same order.
 */
package entry

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

data class PatchInfo(@Keep val apkMd5: String, @Keep val url: String, @Keep val checkMd5: Boolean, @Keep val patchMd5: String, @Keep val timeStamp: Long) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(apkMd5)
        out.writeString(url)
        // Parcel has no boolean write here, so the flag goes as 1 or 0, and the reader treats any
        // nonzero value as true.
        out.writeInt(if (checkMd5) 1 else 0)
        out.writeString(patchMd5)
        out.writeLong(timeStamp)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PatchInfo> = Creator()
    }

    class Creator : Parcelable.Creator<PatchInfo> {

        override fun createFromParcel(parcel: Parcel): PatchInfo {
            return PatchInfo(
                    parcel.readString(), parcel.readString(), parcel.readInt() != 0,
                    parcel.readString(), parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<PatchInfo?> {
            return arrayOfNulls(size)
        }

    }
}
