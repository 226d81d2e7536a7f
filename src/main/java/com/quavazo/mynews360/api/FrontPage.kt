/*
 * Builds the MyNews front-page request for one publication, optionally for a given date. The
 * request is used either to download the page bytes or to produce its full URL.
 */
package com.quavazo.mynews360.api

import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.DownloadOptions

class FrontPage {
    companion object {
        private const val FRONT_PAGE_URL = "publication/front/get/"

        /**
         * JvmOverloads generates a Java overload that takes only publicationId, which sends no
         * date.
         */
        @JvmOverloads
        fun download(publicationId: String, date: String? = null): ByteArray? {
            val builder = getBuilder(publicationId, date)
            return builder.download()
        }

        /**
         * Returns full url for front page.
         */
        fun getUrl(publicationId: String?, date: String?): String {
            return getBuilder(publicationId, date).buildFullUrl()
        }

        /**
         * download and getUrl share this builder, so the fetched bytes and the returned URL carry
         * the same parameters. When date is null, the dt parameter is left out entirely.
         */
        private fun getBuilder(publicationId: String?, date: String?): Api {
            val builder = ApiMyNews(FRONT_PAGE_URL, false, DownloadOptions.checkDisc())
            builder.addParam("publication_id", publicationId)
            builder.addParam("sz", 0)
            if (date != null) {
                builder.addParam("dt", date)
            }
            return builder
        }
    }
}
