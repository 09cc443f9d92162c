package com.belnovo.oops.chat

import android.view.View
import com.belnovo.oops.chat.model.ChatModel

/**
 * Declares the callbacks the chat adapter raises for taps on message media, avatar taps and long
 * presses. The image and video callbacks receive the sender's name, profile photo and full file
 * URL.
 */
interface ClickListenerChatFirebase {
    fun clickImageChat(view: View, position: Int, nameUser: String, urlPhotoUser: String, urlPhotoClick: String)

    fun clickImageMapChat(view: View, position: Int, latitude: String, longitude: String)

    fun clickVideoChat(view: View, position: Int, nameUser: String, urlPhotoUser: String, urlPhotoClick: String)

    fun clickOtherProfileImage(index: Int, model: ChatModel)

    fun onLongClickItem(index: Int, model: ChatModel)

}
