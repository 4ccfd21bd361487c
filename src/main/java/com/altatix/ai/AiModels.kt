package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The chat model the back end was started with; [purpose] names what a request is for. */
class AiModels(private val model: ChatModel) {
    suspend fun chat(
        purpose: String,
        request: ChatRequest,
    ): ChatResponse = runInterruptible(Dispatchers.IO) { model.chat(request) }
}
