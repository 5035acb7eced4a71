/*
 * Exposes storage operations on an Alibaba Cloud OSS bucket to the web layer. init builds one
 * shared client and remembers the bucket; upload, resumableUpload, getObject and getHead then
 * issue asynchronous SDK requests through that client. init must succeed first, since each of the
 * other methods reads the oss and bucketName fields it sets. Transfers stream progress messages
 * with the callback kept open, then end with one complete or error message. The other methods'
 * errors carry a code: 412 for missing parameters, 404 for a missing local file, 500 for SDK or
 * I/O failures.
 */
package com.dorrobex.wiz;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpPost;
import com.uzmap.pkg.uzkit.request.HttpResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AliOSS extends UZModule {
	/**
	 * Connection settings copied from init's arguments; init tests them against the empty string
	 * to detect values the caller left out.
	 */
	private String endpoint;
	private String accessKeyId;
	private String accessKeySecret;
	private String bucketName;
	/**
	 * A non-empty value switches init from a local key pair to signing through this server URL.
	 */
	private String signUrl;
	/**
	 * Built by init and used by every later request; each successful init replaces it.
	 */
	private OSS oss;
	// One formatter a thread: the SDK answers downloads and metadata on its own worker threads.
	final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}
	};
	public AliOSS(UZWebView webView) {
		super(webView);
	}
	
	/**
	 * Checks the arguments for one of two credential modes, builds the client, and always ends the
	 * callback, with either a success message or an error message.
	 */
	public void jsmethod_init(final UZModuleContext moduleContext){
		endpoint=moduleContext.optString("endpoint");
		accessKeyId=moduleContext.optString("accessKeyId");
		accessKeySecret=moduleContext.optString("accessKeySecret");
		bucketName=moduleContext.optString("bucketName");
		signUrl=moduleContext.optString("signUrl");
		OSSCredentialProvider credentialProvider=null;
		JSONObject err = new JSONObject();
		// With no signing URL, all four of endpoint, bucket, key id and key secret are required;
		// with one, only endpoint and bucket are.
		if("".equals(signUrl)){
			if("".equals(endpoint)||"".equals(bucketName)||"".equals(accessKeyId)||"".equals(accessKeySecret)){
				try {
					err.put("msg", "缺少必要参数！");
					moduleContext.error(null, err, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			credentialProvider= new OSSPlainTextAKSKCredentialProvider(accessKeyId,accessKeySecret);
		}else{
			if(!(signUrl.toUpperCase().startsWith("HTTP://")||signUrl.toUpperCase().startsWith("HTTPS://"))){
				try {
					err.put("msg", "签名URL不合法！");
					moduleContext.error(null, err, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			if("".equals(endpoint)||"".equals(bucketName)){
				try {
					err.put("msg", "缺少必要参数！");
					moduleContext.error(null, err, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			// The SDK calls signContent with the string it needs signed; the signer posts it as
			// the form field "content" to signUrl and waits synchronously for the reply.
			credentialProvider = new OSSCustomSignerCredentialProvider() {
				@Override
				public String signContent(String content) {
					// Makes the shared HTTP client ready before instance() is called on the next
					// lines.
					APICloudHttpClient.createInstance(mContext);
	  	            HttpParams params = new HttpParams();
	  	            params.addValue("content", content);
	  	            HttpPost post = new HttpPost(signUrl, params);
	  	            // Signing requests time out after 10 seconds.
	  	            post.setTimeout(10);
	  	            HttpResult result=APICloudHttpClient.instance().doRequest(post);
					// The response body is handed back unchanged as the signature.
					return result.data;
				}
			};
		}
		oss =new OSSClient(mContext, endpoint, credentialProvider);
		JSONObject ret = new JSONObject();
		try {
			ret.put("msg", "初始化成功！");
			// Passing true ends the callback, because init sends only this one message.
			moduleContext.success(ret, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void jsmethod_resumableUpload(final UZModuleContext moduleContext){
			// Resumable uploads keep their progress records in this fixed folder, so a later call
			// for the same file and object name can continue instead of starting over.
			String recordDirectory = makeRealPath("fs://oss_record");
            File recordDir = new File(recordDirectory);
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
			String filepath=makeRealPath(moduleContext.optString("file"));
			String name=moduleContext.optString("name");
			// Both the local file and the object name are required; otherwise the request fails
			// with code 412.
			if(!"".equals(filepath)&&!"".equals(name)){
				File file = new File(filepath);
				if(!file.exists()){
					JSONObject ret=new JSONObject();
					try {
						ret.put("code", 404);
						ret.put("msg", "file not exists!");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.error(null, ret, true);
				}else{
					// The object is stored in the bucket chosen at init under the key given as
					// name.
					ResumableUploadRequest request = new ResumableUploadRequest(bucketName, name, filepath,recordDirectory);
					request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
		                @Override
		                public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
		                	JSONObject ret=new JSONObject();
						try {
							ret.put("oper", "progress");
							// The ratio is printed as a percentage with two decimals, e.g. 512 of
							// 2048 bytes gives "25.00%"; because the division is in doubles, a
							// zero total does not throw.
							ret.put("progress", new DecimalFormat("0.00%").format(((double)currentSize/(double)totalSize)));
							// false keeps the callback open so later progress and the final
							// message reach the same script function.
							moduleContext.success(ret, false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		                }
		            });
					oss.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
			            @Override
			            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
			            	JSONObject ret=new JSONObject();
							try {
								ret.put("oper", "complete");
								ret.put("requestId", result.getRequestId());
								// The completion message ends the callback and reports the request
								// id from the service.
								moduleContext.success(ret, true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            }
			            @Override
			            public void onFailure(ResumableUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
			                // Builds one text from whichever exceptions are present, e.g.
			                // "Error:ClientExcepion:<message>" or both parts joined one after the
			                // other.
			                String err="Error:";
			                if (clientExcepion != null) {
			                    clientExcepion.printStackTrace();
			                    err+="ClientExcepion:"+clientExcepion.getMessage();
			                }
			                if (serviceException != null) {
			                	err+="ServiceException:"+serviceException.getMessage();
			                }
			                JSONObject ret=new JSONObject();
			    			try {
			    				ret.put("code", 500);
			    				ret.put("msg", err);
			    			} catch (JSONException e) {
			    				e.printStackTrace();
			    			}
			    			// Any failure ends the callback with code 500.
			    			moduleContext.error(null, ret, true);
			            }
			        });
				}
			}else{
				JSONObject err = new JSONObject();
				try {
					err.put("code", 412);
					err.put("msg", "参数设置不正确！");
					moduleContext.error(null, err, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
	}
	
	
	/**
	 * Single-request counterpart of resumableUpload: the same checks and messages, but no record
	 * folder is used, and the completion also returns the ETag.
	 */
	public void jsmethod_upload(final UZModuleContext moduleContext){
		String filepath=makeRealPath(moduleContext.optString("file"));
		String name=moduleContext.optString("name");
		if(!"".equals(filepath)&&!"".equals(name)){
			File file = new File(filepath);
			if(!file.exists()){
				JSONObject ret=new JSONObject();
				try {
					ret.put("code", 404);
					ret.put("msg", "file not exists!");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, ret, true);
			}else{
				// The bucket comes from init and the object key comes from name.
				PutObjectRequest put = new PutObjectRequest(bucketName, name, filepath);
				put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
					@Override
					public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
						JSONObject ret=new JSONObject();
						try {
							ret.put("oper", "progress");
							ret.put("progress", new DecimalFormat("0.00%").format(((double)currentSize/(double)totalSize)));
							moduleContext.success(ret, false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
		            @Override
		            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
		            	JSONObject ret=new JSONObject();
						try {
							ret.put("oper", "complete");
							ret.put("requestId", result.getRequestId());
							ret.put("etag", result.getETag());
							moduleContext.success(ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		            @Override
		            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
		            	String err="Error:";
		                if (clientExcepion != null) {
		                    clientExcepion.printStackTrace();
		                    err+="ClientExcepion:"+clientExcepion.getMessage();
		                }
		                if (serviceException != null) {
		                	err+="ServiceException:"+serviceException.getMessage();
		                }
		                JSONObject ret=new JSONObject();
		    			try {
		    				ret.put("code", 500);
		    				ret.put("msg", err);
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			}
		    			moduleContext.error(null, ret, true);
		            }
		        });
			}
		}else{
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Downloads an object to a local path, reporting progress per chunk written, then ends with
	 * the object's metadata and the saved path.
	 */
	public void jsmethod_getObject(final UZModuleContext moduleContext){
		final String objectKey=moduleContext.optString("objectKey");
		final String saveAs=moduleContext.optString("saveAs");
		String process=moduleContext.optString("process");
		if(!"".equals(objectKey)&&!"".equals(saveAs)){
			// Resolved once and final so the SDK callback can write to it later.
			final String realPath = makeRealPath(saveAs);

			GetObjectRequest get=new GetObjectRequest(bucketName, objectKey);
			// An optional processing instruction is set as the request's x-oss-process value only
			// when the caller supplied one.
			if(!"".equals(process)){
				get.setxOssProcess(process);
			}
			oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
		            @Override
		            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
		            	// Content length from the response is the denominator for every progress
		            	// figure.
		            	long total=result.getContentLength();
		            	long readSize=0;
		            	byte[] buffer = new byte[2048];  
		            	try (InputStream inputStream = result.getObjectContent()) {
		            		File file = new File(realPath);
		            		// FileOutputStream below truncates an existing file, so an earlier
		            		// download at the same path is overwritten.
		            		if(!file.exists()){
		            			file.createNewFile();
		            		}                  
			                // One object is reused for every progress message, its fields
			                // overwritten each chunk.
			                JSONObject ret=new JSONObject();
		            		try (FileOutputStream fop = new FileOutputStream(file)) {
			                int len = -1;
			                // One progress message per chunk of up to 2048 bytes: a 5000-byte
			                // object reports "40.96%", "81.92%", then "100.00%".
			                while((len = inputStream.read(buffer)) != -1) {
	                        	fop.write(buffer, 0, len);
		                        readSize +=len;
		                    	ret.put("oper", "progress");
		                    	ret.put("progress", new DecimalFormat("0.00%").format(((double)readSize/(double)total)));
		                    	moduleContext.success(ret, false);
			                }
		            		}
			                // The output stream is already closed here, so the file is complete
			                // before the script is told the path.
			                JSONObject ret2=new JSONObject();
		        			ret2.put("oper", "complete");
		        			ret2.put("path", realPath);
		                    ret2.put("contentLength", total);
		                    ret2.put("contentType", result.getMetadata().getContentType());
		                    ret2.put("ETag", result.getMetadata().getETag());
		                    // lastModified is formatted with the thread's own "yyyy/MM/dd
		                    // HH:mm:ss" formatter.
		                    ret2.put("lastModified", dateFormat.get().format(result.getMetadata().getLastModified()));
		        			moduleContext.success(ret2, true);
						} catch (IOException e) {
							e.printStackTrace();
							JSONObject ret=new JSONObject();
			    			try {
								ret.put("code", 500);
		    					ret.put("msg", e.getMessage());
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
			    			moduleContext.error(null, ret, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		            @Override
		            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
		            	String err="Error:";
		                if (clientExcepion != null) {
		                    clientExcepion.printStackTrace();
		                    err+="ClientExcepion:"+clientExcepion.getMessage();
		                }
		                if (serviceException != null) {
		                	err+="ServiceException:"+serviceException.getMessage();
		                }
		                JSONObject ret=new JSONObject();
		    			try {
		    				ret.put("code", 500);
		    				ret.put("msg", err);
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			}
		    			moduleContext.error(null, ret, true);
		            }
		    });
		}else{
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Fetches only the metadata of an object, with no download and no progress messages.
	 */
	public void jsmethod_getHead(final UZModuleContext moduleContext){
		final String objectKey=moduleContext.optString("objectKey");
		// A missing key fails with code 412 before any request is made.
		if("".equals(objectKey)){
			JSONObject err = new JSONObject();
			try {
				err.put("code", 412);
				err.put("msg", "参数设置不正确！");
				moduleContext.error(null, err, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			HeadObjectRequest head=new HeadObjectRequest(bucketName, objectKey);
			oss.asyncHeadObject(head,new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
	            @Override
	            public void onSuccess(HeadObjectRequest request, HeadObjectResult result) {
	            	JSONObject ret=new JSONObject();
					try {
						// Unlike the transfer methods, the single success message uses oper
						// "success" and ends the callback at once.
						ret.put("oper", "success");
						ret.put("contentLength", result.getMetadata().getContentLength());
						ret.put("contentType", result.getMetadata().getContentType());
						ret.put("ETag", result.getMetadata().getETag());
						ret.put("lastModified", dateFormat.get().format(result.getMetadata().getLastModified()));
						moduleContext.success(ret, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            
	            @Override
	            public void onFailure(HeadObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
	            	// Failure text is built as in the other methods and ends the callback with
	            	// code 500.
	            	String err="Error:";
	                if (clientExcepion != null) {
	                    clientExcepion.printStackTrace();
	                    err+="ClientExcepion:"+clientExcepion.getMessage();
	                }
	                if (serviceException != null) {
	                	err+="ServiceException:"+serviceException.getMessage();
	                }
	                JSONObject ret=new JSONObject();
	    			try {
	    				ret.put("code", 500);
	    				ret.put("msg", err);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    			moduleContext.error(null, ret, true);
	            }
	        });
		}
	}
}
