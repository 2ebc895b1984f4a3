/*
 * Sends prompts to a DashScope Qwen chat model and returns the reply text. Each public ask
 * overload builds a message list and hands it to getAnswerFromMessages. The list holds an optional
 * system message, then either one user turn or alternating user and assistant turns.
 * getAnswerFromMessages makes one synchronous Generation call and reads the content of the first
 * choice. The API key is set in a static initializer, so it is in place before any call runs.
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
import com.elvito.tool.StackTraceReducer;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiExecuter {
    private static final Logger log = LoggerFactory.getLogger(AiExecuter.class);
    static {
        // Sets a static field on the SDK's Constants class when this class loads, so the key
        // applies to every DashScope call in the process.
        Constants.apiKey="<DASHSCOPE_API_KEY>";
    }


    public static String ask(String question) {
        // A null system prompt fails the isNotBlank check in qwen, so only the user message is
        // sent.
        return ask(null, question);
    }
    public static String ask(String sysprompt,String userPrompt) {
        return qwen(sysprompt, userPrompt);
    }
    public static String ask(String sysPrompt,List<String> userPrompts) {
        // An odd count makes the conversation start and end on a user turn: three items give user,
        // assistant, user. An empty list has size 0 and is rejected here too.
        if(userPrompts.size() % 2 == 0) {
            throw new RuntimeException("prompt必须是单数");
        }
        MessageManager msgManager = new MessageManager(10);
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
            // Uses one fixed model with topP 0.8. The MESSAGE result format makes each choice
            // carry a Message, whose content is read below.
            QwenParam param = QwenParam.builder()
                    .model(modelVersion)
                    .messages(msgManager.get())
                    .resultFormat(QwenParam.ResultFormat.MESSAGE)
                    .topP(0.8).build();
            GenerationResult result = gen.call(param);
            // A null result, output or message, or a null or empty choice list, yields an empty
            // string. A reply with no choices therefore returns an empty string, while a thrown
            // exception returns null.
            return Optional.ofNullable(result).map(GenerationResult::getOutput).map(GenerationOutput::getChoices)
                    .filter(CollUtil::isNotEmpty).map(x->x.get(0)).map(GenerationOutput.Choice::getMessage).map(Message::getContent)
                    .orElse("");
        } catch (Exception e) {
            // The exception and a filter string go to StackTraceReducer, and the text it returns
            // is both logged at error level and printed to standard output.
            String message = StackTraceReducer.getMessage(e, "om.okk");
            log.error(message);
            System.out.println(message);
        }
        // Reached only after an exception, so callers must treat null separately from the
        // empty-string case.
        return null;
    }

    public static void main(String[] args) {
        // Sends one question with no system prompt and prints the reply, which is null if the call
        // failed.
        System.out.println(ask("床前明月光是谁的诗"));
    }

}
