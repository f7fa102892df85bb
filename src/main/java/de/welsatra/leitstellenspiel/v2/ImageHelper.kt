/*
 * Maps a flag image URL to a bundled flag drawable, chosen by the file name at the end of the
 * URL's path, and returns a copy scaled to 21 by 16 pixels.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.net.URI

class ImageHelper{
    companion object{

        fun flagFromUrl(url: String, context: Context): Drawable{
            val flagDrawable = try{
                val path = URI(url).path
                // A path ending in "/" splits to an empty last segment, which falls through to
                // no_flag.
                val identifier = path.split("/").lastOrNull() ?: ""


                when (identifier) {
                    "au.png" -> context.getDrawable(R.drawable.au)
                    "br.png" -> context.getDrawable(R.drawable.br)
                    "cz.png" -> context.getDrawable(R.drawable.cz)
                    "de.png" -> context.getDrawable(R.drawable.de)
                    "dk.png" -> context.getDrawable(R.drawable.dk)
                    "es.png" -> context.getDrawable(R.drawable.es)
                    "fi.png" -> context.getDrawable(R.drawable.fi)
                    "fr.png" -> context.getDrawable(R.drawable.fr)
                    "gb.png" -> context.getDrawable(R.drawable.gb)
                    "it.png" -> context.getDrawable(R.drawable.it)
                    "jp.png" -> context.getDrawable(R.drawable.jp)
                    "kr.png" -> context.getDrawable(R.drawable.kr)
                    "mx.png" -> context.getDrawable(R.drawable.mx)
                    "nl.png" -> context.getDrawable(R.drawable.nl)
                    "no.png" -> context.getDrawable(R.drawable.no)
                    "pl.png" -> context.getDrawable(R.drawable.pl)
                    "pt.png" -> context.getDrawable(R.drawable.pt)
                    "ro.png" -> context.getDrawable(R.drawable.ro)
                    "ru.png" -> context.getDrawable(R.drawable.ru)
                    "se.png" -> context.getDrawable(R.drawable.se)
                    "sk.png" -> context.getDrawable(R.drawable.sk)
                    "tr.png" -> context.getDrawable(R.drawable.tr)
                    "ua.png" -> context.getDrawable(R.drawable.ua)
                    "us.png" -> context.getDrawable(R.drawable.us)
                    else -> context.getDrawable(R.drawable.no_flag)
                }
            }catch (e: Exception){
                context.getDrawable(R.drawable.no_flag)
            }

            // The scaled copy is made from the drawable's Bitmap, so the chosen resource is read
            // as a BitmapDrawable.
            val bitmap: Bitmap = (flagDrawable as BitmapDrawable).bitmap
            // The size is fixed whatever the source size is; the true argument turns on filtering
            // while scaling.
            return BitmapDrawable(context.resources, Bitmap.createScaledBitmap(bitmap, 21, 16, true))
        }
    }
}
