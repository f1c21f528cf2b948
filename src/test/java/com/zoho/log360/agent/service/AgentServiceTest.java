package com.zoho.log360.agent.service;

import static org.junit.Assert.assertEquals;

import com.zoho.log360.agent.util.HttpUtils;

import org.junit.Test;

/**
 * What the uploader does with an answer: a sent batch is done, a malformed one dropped, a refused
 * key or licence pauses the agent, anything else is retried.
 */
public class AgentServiceTest {

    @Test
    public void answersDecideTheBatch() {
        assertEquals(AgentService.UploadResult.SENT, AgentService.interpret(new HttpUtils.HttpResult(200, "{\"STATUS_CODE\":\"0\"}")));
        assertEquals(AgentService.UploadResult.SENT, AgentService.interpret(new HttpUtils.HttpResult(204, "")));
        assertEquals(AgentService.UploadResult.REJECTED, AgentService.interpret(new HttpUtils.HttpResult(400, "{\"STATUS_CODE\":\"TA107\"}")));
        assertEquals(AgentService.UploadResult.PAUSED, AgentService.interpret(new HttpUtils.HttpResult(200, "{\"STATUS_CODE\":\"TA108\"}")));
        assertEquals(AgentService.UploadResult.PAUSED, AgentService.interpret(new HttpUtils.HttpResult(401, "")));
        assertEquals(AgentService.UploadResult.FAILED, AgentService.interpret(new HttpUtils.HttpResult(503, "busy")));
        assertEquals(AgentService.UploadResult.FAILED, AgentService.interpret(new HttpUtils.HttpResult(200, "{\"STATUS_CODE\":\"X1\"}")));
    }
}
