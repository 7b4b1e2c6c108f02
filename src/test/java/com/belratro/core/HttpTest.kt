/*
 * Checks that an image already given as a data URI is posted to the add_file URL unchanged. The
 * saved token must be in the preferences before Http.init. The upload finishes on another thread,
 * so the test waits for the success toast before it reads what the server received.
 */
package com.belratro.core

import android.content.Context
import com.belratro.delivery.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HttpTest : AppTestBase() {
    @Test
    fun anImageThatIsADataUriAlreadyIsUploadedAsItIs() {
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putString(context.getString(R.string.saved_token_key), server.data.get("token").asString).commit()
        Http.init(context)
        // The first action's order_action id builds the add_file URL.
        val orderAction = actions()[0].asJsonObject.getAsJsonObject("order_action").get("id").asString
        Http.uploadImage(context, "data:image/jpeg;base64,AAAA", "${server.address}/api/v1/orders/orderaction/$orderAction/add_file/", "ORDER_PICTURE")
        waitFor("uploaded") { ShadowToast.showedToast(context.getString(R.string.successful_image_upload)) }
        assertEquals("data:image/jpeg;base64,AAAA", server.postedTo("/add_file/").single().get("file").asString)
    }
}
