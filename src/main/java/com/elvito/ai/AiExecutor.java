/*
 * Wraps a DashScope Qwen chat call behind static ask methods that return the model's reply as a
 * string. A single question, an optional system prompt, or an odd-length list of alternating user
 * and assistant turns is turned into messages. getAnswerFromMessages then sends them in one
 * blocking Generation call. The API key is assigned once when the class loads.
 */
package com.elvito.ai;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.dashscope.aigc.generation.Generation;
import com.alibaba.dashscope.aigc.generation.GenerationOutput;
import com.alibaba.dashscope.aigc.generation.GenerationResult;
import com.alibaba.dashscope.aigc.generation.models.QwenParam;
import com.alibaba.dashscope.common.Message;
import com.alibaba.dashscope.common.MessageManager;
import com.alibaba.dashscope.common.Role;
import com.alibaba.dashscope.utils.Constants;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiExecutor {
    private static final Logger log = LoggerFactory.getLogger(AiExecutor.class);
    static {
        // Assigns the SDK's global static key on class load, so it covers every DashScope call in
        // the JVM.
        Constants.apiKey="<DASHSCOPE_API_KEY>";
    }


    public static String ask(String question) {
        return ask(null, question);
    }
    public static String ask(String sysprompt,String userPrompt) {
        return qwen(sysprompt, userPrompt);
    }
    public static String ask(String sysPrompt,List<String> userPrompts) {
        // Requiring an odd size keeps the last turn a user turn: five items give user, assistant,
        // user, assistant, user. An empty list fails this check as well.
        if(userPrompts.size() % 2 == 0) {
            throw new RuntimeException("prompt必须是单数");
        }
        MessageManager msgManager = new MessageManager(10);
        // A null or blank system prompt is skipped, so no empty system message is sent.
        if(StrUtil.isNotBlank(sysPrompt))
        {
            Message sysMsg = Message.builder().role(Role.SYSTEM.getValue()).content(sysPrompt).build();
            msgManager.add(sysMsg);
        }
        // even indices are user turns, odd indices are assistant replies
        for(int i = 0; i < userPrompts.size(); i++) {
            String prompt = userPrompts.get(i);
            if(i % 2 == 0) {
                Message userMsg = Message.builder().role(Role.USER.getValue()).content(prompt).build();
                msgManager.add(userMsg);
            } else {
                Message assistantMsg = Message.builder().role(Role.ASSISTANT.getValue()).content(prompt).build();
                msgManager.add(assistantMsg);
            }
        }
        return getAnswerFromMessages(msgManager);
    }


    /**
     * Single-turn path: the optional system message first, then the question as the only user
     * message.
     */
    private static String qwen(String sysPrompt,String question) {
        MessageManager msgManager = new MessageManager(10);
        if(StrUtil.isNotBlank(sysPrompt))
        {
            Message sysMsg = Message.builder().role(Role.SYSTEM.getValue()).content(sysPrompt).build();
            msgManager.add(sysMsg);
        }
        Message userMsg = Message.builder().role(Role.USER.getValue()).content(question).build();

        msgManager.add(userMsg);
        return getAnswerFromMessages(msgManager);
    }

    private static String getAnswerFromMessages(MessageManager msgManager) {
        String modelVersion = "qwen2-72b-instruct";
        try {
            Generation gen = new Generation();
            // A fixed model and topP 0.8. MESSAGE format is what lets the chain below read
            // getMessage on a choice.
            QwenParam param = QwenParam.builder()
                    .model(modelVersion)
                    .messages(msgManager.get())
                    .resultFormat(QwenParam.ResultFormat.MESSAGE)
                    .topP(0.8).build();
            GenerationResult result = gen.call(param);
            // Any null step or empty choice list falls back to an empty string; only the first
            // choice is used.
            return Optional.ofNullable(result).map(GenerationResult::getOutput).map(GenerationOutput::getChoices)
                    .filter(CollUtil::isNotEmpty).map(x->x.get(0)).map(GenerationOutput.Choice::getMessage).map(Message::getContent)
                    .orElse("");
        } catch (Exception e) {
            // Logs the exception with its stack trace and falls through to return null.
            log.error("qwen执行异常!",e);
        }
        return null;
    }

    public static void main(String[] args) {
        // Prints the answer to one question with no system prompt, or null if the request threw.
        System.out.println(ask("床前明月光是谁的诗"));
    }

}
