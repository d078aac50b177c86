/*
 * Replaces each byte through a fixed 256-entry table built in the constructor. cipher maps a byte
 * value b to mCodes[b], and invCipher finds the index that holds that value. Both methods
 * overwrite the passed array in place and return that same array.
 */
package mitetra.rtiai.util.common;

public class MyAes {



    private int[] mCodes=new int[256];
    public MyAes()
    {
        int[] codes=new int[256];
        // codes interleaves four ranges: codes[4i+k] = i+64k, so codes[5] = 65 and codes[246] =
        // 189.
        for(int i=0;i<64;i++)
        {
            codes[4*i]=i;
            codes[4*i+1]=i+64;
            codes[4*i+2]=i+128;
            codes[4*i+3]=i+192;
        }
        // The copies below take codes in blocks of 10, 40, 50, 30 and 46 that together cover every
        // source index 0..255 exactly once. So mCodes is a permutation, and invCipher undoes
        // cipher. For example, mCodes[0] = codes[246] = 189.
        for(int i=0;i<10;i++)
        {
            mCodes[i]=codes[246+i];
            mCodes[i+10]=codes[i+120];
            mCodes[i+20]=codes[i+110];
            mCodes[i+30]=codes[i];
            mCodes[i+40]=codes[10+i];
            mCodes[i+50]=codes[130+i];

        }
        for(int i=0;i<40;i++)
        {
            mCodes[i+60]=codes[20+i];

        }
        for(int i=0;i<50;i++)
        {
            mCodes[i+100]=codes[60+i];

        }
        for(int i=0;i<30;i++)
        {
            mCodes[i+150]=codes[140+i];
            mCodes[i+180]=codes[170+i];

        }
        for (int i = 0; i < 46; i++) {
            mCodes[i+210]=codes[200+i];
        }



    }
    public byte[] invCipher(byte[] data)
    {


        for(int i=0;i<data.length;i++)
        {
            int ch=data[i]&0xff;


            // A linear search takes up to 256 comparisons per byte. Because the table is a
            // permutation, a match is always found.
            for(int j=0;j<mCodes.length;j++)
            {
                if(ch==mCodes[j])
                {
                    data[i]=(byte)(0xff&j);
                    break;
                }
            }
        }
        return data;
    }

    public byte[] cipher(byte[] data)
    {
        for(int i=0;i<data.length;i++)
        {
            int ch=data[i]&0xff;
            // After the 0xff mask, every byte value falls in 0..255, so this check passes for
            // every byte and each byte is replaced.
            if(ch>=0&&ch<mCodes.length)
            {
                data[i]=(byte)(0xff&mCodes[ch]);
            }
        }
        return data;
    }
}
